/*
 * Fills rows of a BroadcastItem list with title, subheadline, duration in minutes, a zero-padded
 * start time, station name, a progress bar and an optional format label. It is built with ads on,
 * so handleAdRow puts the inherited ads into the rows at positions 2 and 9 after the fields are
 * set. An exception anywhere in the try block is printed and skips the rest of the row,
 * handleAdRow included.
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
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.ArrayList;
import java.util.Date;

public class BroadcastItemAdapter extends ArrayAdapterWithAds<BroadcastItem>{

	public BroadcastItemAdapter(Context context, ArrayList<BroadcastItem> items) {
	   super(context, R.layout.list_programm_item, items, true);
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
       TextView topLine = (TextView) myView.findViewById(R.id.TopLine);
       TextView middleLine = (TextView) myView.findViewById(R.id.MiddleLine);
       TextView bottomLine = (TextView) myView.findViewById(R.id.BottomLine);
       TextView TimeHour = (TextView) myView.findViewById(R.id.TimeHour);
       TextView TimeMinutes = (TextView) myView.findViewById(R.id.TimeMinutes);
       TextView Station = (TextView) myView.findViewById(R.id.Station);
       TextView Format = (TextView) myView.findViewById(R.id.Format);
	   RelativeLayout timeBarWrapper = (RelativeLayout)myView.findViewById(R.id.TimeBarWrapper);
	   View timeBar = myView.findViewById(R.id.TimeBar);
       try {
	     // Set values
	     topLine.setText(myItem.title);
	     middleLine.setText(myItem.subHeadline);
	     
	     bottomLine.setText(Html.fromHtml(myItem.duration+" Min."));
	     
	     Date startTime = myItem.startDate;
	     int hour = startTime.getHours();
	     int minutes = startTime.getMinutes();
	     // Single digits get a leading zero: 9 gives "09", while 14 stays "14".
	     TimeHour.setText((hour < 10 ? "0" : "")+hour);
	     TimeMinutes.setText((minutes < 10 ? "0" : "")+minutes);

	     Station.setText(StationDataHelper.getInstance().getStationName(myItem.stationID));
	     
	     // timeLine is read as a percentage of the wrapper's layout width, rounded. A 200-pixel
	     // wrapper and a timeLine of 25 give a 50-pixel bar, and requestLayout applies the new
	     // width.
	     timeBar.getLayoutParams().width = Math.round( (float) timeBarWrapper.getLayoutParams().width * myItem.timeLine / 100.0F);
	     timeBar.requestLayout();

		 String format = myItem.format;
		 // Visibility is set in both branches because a recycled row may still carry its previous
		 // item's state.
		 if( format.equals("") ){
			 Format.setVisibility(View.GONE);
		 }else{
			 Format.setVisibility(View.VISIBLE);
		 	 Format.setText(myItem.format);
		 }

        // Runs for every row, so rows other than 2 and 9 get their advert container emptied and
        // hidden.
        handleAdRow(myView, position);

       } catch (Exception e) {
           e.printStackTrace();
       }
       
       // Return the completed view to render on screen
       return myView;
   }

}
