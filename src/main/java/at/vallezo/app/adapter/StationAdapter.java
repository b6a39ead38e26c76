/*
 * Adapter that shows each station as a row with its short name and its normal logo. The logo
 * bitmap comes from BitmapStore, looked up by the image URL that StationDataHelper gives for the
 * station id. Recycled rows are reused, and each row carries the station id as its view tag.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.vallezo.app.BitmapStore;
import at.vallezo.app.R;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;

import java.util.ArrayList;

public class StationAdapter extends ArrayAdapter<StationItem>
{
	public StationAdapter(Context ctxt, ArrayList<StationItem> array)
	{
		super(ctxt, R.layout.station_row, array);
	}

	@Override
	public View getView(int position, View r, ViewGroup parent)
	{
		View layout = r;

		if (layout == null) layout = LayoutInflater.from(getContext()).inflate(R.layout.station_row, parent, false);

		StationItem si = getItem(position);
		
		((TextView)layout.findViewById(R.id.label)).setText(si.shortName);
		((ImageView)layout.findViewById(R.id.Logo)).setImageBitmap
			(BitmapStore.getInstance().getBitmap(StationDataHelper.getInstance().getStationImageURL(si.id, StationDataHelper.LOGO_TYPE_NORMAL)));

		// Stores the station id on the row view, so code holding only the view can tell which
		// station it shows.
		layout.setTag(si.id);

		return layout;
	}
}
