/*
 * Binds broadcast entries for one station's programme to rows of the shared programme-item layout,
 * with ad rows handled by the inherited handleAdRow. The time-bar area is hidden. The bottom line
 * joins an optional bold notification with the info line. Exceptions while binding are printed and
 * the row is still returned.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.ArrayList;
import java.util.Date;

public class StationProgramAdapter extends ArrayAdapterWithAds<BroadcastItem>
{
	public StationProgramAdapter(Context context, ArrayList broadcasts)
	{
		super(context, R.layout.list_programm_item, broadcasts, true);
	}

	@Override
	public View getView(int position, View r, ViewGroup parent)
	{
		View layout = (r != null) ? r : LayoutInflater.from(getContext()).inflate(R.layout.list_programm_item, parent, false);

		BroadcastItem bi = getItem(position);

		TextView tvTop = ((TextView)layout.findViewById(R.id.TopLine));
		TextView tvMiddle = ((TextView)layout.findViewById(R.id.MiddleLine));
		TextView tvBottom = ((TextView)layout.findViewById(R.id.BottomLine));

		TextView tvHour = ((TextView)layout.findViewById(R.id.TimeHour));
		TextView tvMinutes = ((TextView)layout.findViewById(R.id.TimeMinutes));

		TextView tvStation = ((TextView)layout.findViewById(R.id.Station));
		TextView tvFormat = ((TextView)layout.findViewById(R.id.Format));

		// hide time bar
		layout.findViewById(R.id.TimeBarWrapper).setVisibility(View.GONE);

		try
		{
			tvTop.setText(bi.title);
			tvMiddle.setText(bi.subHeadline);
			// With notificationText "Neu" and infoLine "Krimi", this builds "<b>Neu</b> - Krimi",
			// shown in bold through Html.fromHtml. An empty notification adds nothing.
			String notification = (!bi.notificationText.equals("")) ? "<b>" + bi.notificationText + "</b> - " : "";
			tvBottom.setText(Html.fromHtml(notification + bi.infoLine));

			Date startDate = bi.startDate;
			int h = startDate.getHours();
			int m = startDate.getMinutes();
			// Zero-pads to two digits, so 7:05 shows as "07" and "05".
			tvHour.setText((h<10 ? "0" : "") + h);
			tvMinutes.setText((m<10 ? "0" : "") + m);

			tvStation.setText(StationDataHelper.getInstance().getStationName(bi.stationID));

			String s = bi.format;
			// The visibility is reset on both branches because rows are recycled and may keep it
			// from an earlier entry.
			if (s.equals("")) tvFormat.setVisibility(TextView.GONE);
			else
			{
				tvFormat.setVisibility(TextView.VISIBLE);
				tvFormat.setText(s);
			}

			handleAdRow(layout, position);
		}
		catch (Exception ex) { ex.printStackTrace(); }

		return layout;
	}
}
