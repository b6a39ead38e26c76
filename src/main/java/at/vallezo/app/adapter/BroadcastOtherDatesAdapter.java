/*
 * Fills program rows for a BroadcastItem list with title, subheadline, zero-padded start time, day
 * and month, and station name, with no ads. It hides the bottom-line wrapper, clears the title's
 * top margin and tags each row view with the item's id. An exception while filling is printed, and
 * the partly filled row is still returned.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.ArrayList;
import java.util.Date;

public class BroadcastOtherDatesAdapter extends ArrayAdapter<BroadcastItem>{

	public BroadcastOtherDatesAdapter(Context context, ArrayList<BroadcastItem> items) {
	   super(context, R.layout.list_programm_item, items);
	}
	
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
       
       // Get the data item for this position
		BroadcastItem myItem = getItem(position);
       // Check if an existing view is being reused, otherwise inflate the view
       View myView = convertView;
       
       if (myView == null) {
       	myView = LayoutInflater.from(getContext()).inflate(R.layout.list_programm_item, parent, false);
       }
       //Get TextViews
       TextView Date = (TextView) myView.findViewById(R.id.Date);
       TextView topLine = (TextView) myView.findViewById(R.id.TopLine);
       TextView middleLine = (TextView) myView.findViewById(R.id.MiddleLine);
       TextView bottomLine = (TextView) myView.findViewById(R.id.BottomLine);
       TextView TimeHour = (TextView) myView.findViewById(R.id.TimeHour);
       TextView TimeMinutes = (TextView) myView.findViewById(R.id.TimeMinutes);
       TextView Station = (TextView) myView.findViewById(R.id.Station);
       TextView Format = (TextView) myView.findViewById(R.id.Format);
	   // This runs before the try block, so the bottom line stays hidden even if filling fails.
	   myView.findViewById(R.id.BottomLineWrapper).setVisibility(View.GONE);

       try {
    	 // The id goes on the row view's tag, so code holding only the view can read which item it
    	 // shows.
    	 myView.setTag(myItem.id);
	     // Set values
	     topLine.setText(myItem.title);
	     
	     // no top margin for the title in this list
	     RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topLine.getLayoutParams();
	     params.topMargin = 0;
	     topLine.setLayoutParams(params);
	     
	     middleLine.setText(myItem.subHeadline);
	     
	     Date startTime = myItem.startDate;
	     int hour = startTime.getHours();
	     int minutes = startTime.getMinutes();
	     // Pads the same way as the hour, so 7 minutes gives "07".
	     TimeHour.setText((hour < 10 ? "0" : "")+hour);
	     TimeMinutes.setText((minutes < 10 ? "0" : "")+minutes);
		 
		 Date.setVisibility(View.VISIBLE);
		 // Example: day 5 of month 3 gives "05.03.", shown beside the padded hour and minute.
		 Date.setText( DateFormat.format("dd.MM.", startTime) );

	     Station.setText(StationDataHelper.getInstance().getStationName(myItem.stationID));
		
       } catch (Exception e) {
           e.printStackTrace();
       }
       
       // Return the completed view to render on screen
       return myView;
   }

}
