/*
 * Binds series entries to rows of the shared programme-item layout, and adds ad rows through the
 * inherited handleAdRow. Each row gets the series' title, subheadline, duration, zero-padded start
 * time, station name and format, plus a progress bar sized from the entry's timeLine percentage.
 * Any exception while filling a row is printed, and the partly filled row is still returned.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.SeriesItem;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.ArrayList;
import java.util.Date;

public class SeriesItemAdapter extends ArrayAdapterWithAds<SeriesItem>
{
	public SeriesItemAdapter(Context context, ArrayList<SeriesItem> broadcasts)
	{
		super(context, R.layout.list_programm_item, broadcasts, true);
	}

	@Override
	public View getView(int position, View r, ViewGroup parent)
	{
		// Rows are recycled, so every view below is set on each call, including visibility, to
		// clear values left by the entry shown before.
		View layout = (r != null) ? r : LayoutInflater.from(getContext()).inflate(R.layout.list_programm_item, parent, false);

		SeriesItem si = getItem(position);

		TextView tvTop = ((TextView)layout.findViewById(R.id.TopLine));
		TextView tvMiddle = ((TextView)layout.findViewById(R.id.MiddleLine));
		TextView tvBottom = ((TextView)layout.findViewById(R.id.BottomLine));

		TextView tvHour = ((TextView)layout.findViewById(R.id.TimeHour));
		TextView tvMinutes = ((TextView)layout.findViewById(R.id.TimeMinutes));

		TextView tvStation = ((TextView)layout.findViewById(R.id.Station));
		TextView tvFormat = ((TextView)layout.findViewById(R.id.Format));

		RelativeLayout rlTimeBarWrapper = ((RelativeLayout)layout.findViewById(R.id.TimeBarWrapper));
		View timeBar = layout.findViewById(R.id.TimeBar);
		
		try
		{
			tvTop.setText(si.title);
			tvMiddle.setText(si.subHeadline);
			// Passed through Html.fromHtml, so the duration text is read as HTML, for example "45
			// Min.".
			tvBottom.setText(Html.fromHtml(si.duration + " Min."));

			Date startDate = si.startDate;
			int h = startDate.getHours();
			int m = startDate.getMinutes();
			// Pads single-digit values: hour 9 becomes "09", while 14 stays "14".
			tvHour.setText((h<10 ? "0" : "") + h);
			tvMinutes.setText((m<10 ? "0" : "") + m);

			tvStation.setText(StationDataHelper.getInstance().getStationName(si.stationID));

			// show time bar
			int parentWidth = rlTimeBarWrapper.getLayoutParams().width;
			// Treats timeLine as a percentage of the wrapper's layout width: a width of 200 and
			// timeLine 35 give round(70.0) = 70.
			int newWidth = Math.round((float) parentWidth * si.timeLine / 100.0F);
			timeBar.getLayoutParams().width = newWidth;
			// Needed because changing the layout params width alone does not re-measure the bar.
			timeBar.requestLayout();

			String s = si.format;
			// An empty format hides the label; otherwise it is made visible again, since a
			// recycled row may have hidden it.
			if (s.equals("")) tvFormat.setVisibility(TextView.GONE);
			else
			{
				tvFormat.setVisibility(TextView.VISIBLE);
				tvFormat.setText(si.format);
			}

			handleAdRow(layout, position);
		}
		catch (Exception ex) { ex.printStackTrace(); }

		return layout;
	}
}
