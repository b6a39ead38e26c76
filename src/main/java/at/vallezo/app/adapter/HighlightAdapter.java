/*
 * Fills program rows from JSONObject highlights, reading these keys as they stand: "t" top line,
 * "sH" middle line, "nT" and "iL" bottom line, "sD" start time, "sID" station, "f" format label.
 * The time bar is hidden. It is built with ads off, so handleAdRow empties and hides each row's
 * advert container unless showAds is called later.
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
import at.vallezo.app.T;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class HighlightAdapter extends ArrayAdapterWithAds<JSONObject>{

	public HighlightAdapter(Context context, ArrayList highlights) {
	   super(context, R.layout.list_programm_item, highlights, false);
	}
	
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
       
       // Get the data item for this position
		JSONObject myItem = getItem(position);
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
       // getString and getInt throw JSONException when a key is missing; it is caught below, and
       // the rest of the row stays unfilled.
       try {
    	
	     // Set values
	     topLine.setText(myItem.getString("t"));
	     
	     middleLine.setText(myItem.getString("sH"));
	     
	     // The "nT" value is shown in bold, then " - ", then the "iL" value.
	     bottomLine.setText(Html.fromHtml("<b>"+myItem.getString("nT")+"</b> - "+myItem.getString("iL")));
	     
	     // The Date returned for "sD" supplies the hour and minute, padded so that 8:05 shows as
	     // "08" and "05".
	     Date startTime = T.parseApiDate(myItem.getString("sD"));
	     int hour = startTime.getHours();
	     int minutes = startTime.getMinutes();
	     TimeHour.setText((hour < 10 ? "0" : "")+hour);
	     TimeMinutes.setText((minutes < 10 ? "0" : "")+minutes);

	     Station.setText(StationDataHelper.getInstance().getStationName(myItem.getInt("sID")));

		 String format = myItem.getString("f");
		 // An empty "f" hides the label; visibility is set in both branches because rows are
		 // recycled.
		 if( format.equals("") ){
			 Format.setVisibility(View.GONE);
		 }else{
			 Format.setVisibility(View.VISIBLE);
		 	 Format.setText(myItem.getString("f"));
		 }

        handleAdRow(myView, position);

       } catch (Exception e) {
           e.printStackTrace();
       }
       
       // Return the completed view to render on screen
       return myView;
   }

}
