/*
 * Lists BroadcastItem rows, each with a checkbox that stores the item's reminder flag and
 * schedules or deletes its notification through NotificationDataHelper. Each row shows title,
 * subheadline, an optional bold notification text before the info line, padded start time, station
 * and format label. The time bar is hidden. Ads are on, so handleAdRow fills the rows at positions
 * 2 and 9. An exception while filling is printed, and the row is returned as far as it got.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.NotificationDataHelper;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.ArrayList;
import java.util.Date;

public class MyTVAdapter extends ArrayAdapterWithAds<BroadcastItem>{

	public MyTVAdapter(Context context, ArrayList<BroadcastItem> items) {
	   super(context, R.layout.list_programm_item, items, true);
	}
	
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
       
       // Get the data item for this position
		final BroadcastItem myItem = getItem(position);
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
	   timeBarWrapper.setVisibility(View.GONE);
       
	   CheckBox cb = (CheckBox) myView.findViewById(R.id.CheckBox);
	   cb.setVisibility(View.VISIBLE);
	
       try {
       	     // The old listener is removed first, so setChecked on a recycled box cannot fire it
       	     // and schedule or delete a notification for the row's previous item.
       	     cb.setOnCheckedChangeListener(null);
		     cb.setChecked(myItem.reminder);
		     // The listener looks up the item by the position in this tag when the box is clicked,
		     // so it acts on the item the row shows at that time.
		     cb.setTag(position);
		     cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	BroadcastItem bi = getItem((Integer) buttonView.getTag());
		        	// The flag is written back to the item, since each getView call sets the
		        	// checkbox from reminder.
		        	bi.reminder = isChecked;
		        	
		        	if(isChecked){
		        		// The text is the station name, " - " and the title, so station "A" and
		        		// title "B" give "A - B", scheduled for the item's start date.
		        		NotificationDataHelper.getInstance().scheduleNotification(bi.id, StationDataHelper.getInstance().getStationName(bi.stationID) +" - "+ bi.title, bi.startDate);
		        	}else{
		        		NotificationDataHelper.getInstance().deleteNotification(bi.id);
		        	}
		        }
		     });
		     
		     // Set values
		     topLine.setText(myItem.title);
		     
		     middleLine.setText(myItem.subHeadline);
		     
		     String NotificationPlus = "";
		     
		     // An empty notificationText leaves just the info line; otherwise a text "X" puts a
		     // bold "X - " before it.
		     if(!myItem.notificationText.equals("")){
		    	 NotificationPlus = "<b>"+myItem.notificationText+"</b> - ";
		     }
		     
		     bottomLine.setText(Html.fromHtml(NotificationPlus+myItem.infoLine));
		     
		     Date startTime = myItem.startDate;
		     int hour = startTime.getHours();
		     int minutes = startTime.getMinutes();
		     TimeHour.setText((hour < 10 ? "0" : "")+hour);
		     TimeMinutes.setText((minutes < 10 ? "0" : "")+minutes);

		     Station.setText(StationDataHelper.getInstance().getStationName(myItem.stationID));
		     
			 String format = myItem.format;
			 if( format.equals("") ){
				 Format.setVisibility(View.GONE);
			 }else{
				 Format.setVisibility(View.VISIBLE);
			 	 Format.setText(myItem.format);
			 }

            handleAdRow(myView, position);
			
       } catch (Exception e) {
           e.printStackTrace();
       }
       
       // Return the completed view to render on screen
       return myView;
   }

}
