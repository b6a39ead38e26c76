/*
 * Fills program rows from JSONObject items with ads on, reading these keys as they stand: "t" top
 * line, "sH" middle line, "d" minutes line, "sD" start time, "sID" station, "tL" time bar width,
 * "f" optional format label. After the fields are set, handleAdRow places the inherited ads in the
 * rows at positions 2 and 9. A missing key throws JSONException, which is printed, so that row
 * comes back partly filled and skips handleAdRow.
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

public class JetztAdapter extends ArrayAdapterWithAds<JSONObject>{

	public JetztAdapter(Context context, ArrayList items) {
	   super(context, R.layout.list_programm_item, items, true);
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
	   View timeBar = myView.findViewById(R.id.TimeBar);
       try {
    	
	     // Set values
	     topLine.setText(myItem.getString("t"));
	     
	     middleLine.setText(myItem.getString("sH"));
	     
	     // Example: a "d" of 45 shows as "45 Min.".
	     bottomLine.setText(Html.fromHtml(myItem.getString("d")+" Min."));
	     
	     Date startTime = T.parseApiDate(myItem.getString("sD"));
	     int hour = startTime.getHours();
	     int minutes = startTime.getMinutes();
	     TimeHour.setText((hour < 10 ? "0" : "")+hour);
	     TimeMinutes.setText((minutes < 10 ? "0" : "")+minutes);

	     Station.setText(StationDataHelper.getInstance().getStationName(myItem.getInt("sID")));
	     
	     // "tL" is a percentage of the wrapper's layout width: a 300-pixel wrapper and a "tL" of
	     // 40 give a 120-pixel bar.
	     timeBar.getLayoutParams().width = Math.round( (float) timeBarWrapper.getLayoutParams().width * myItem.getInt("tL") / 100.0F);
	     timeBar.requestLayout();

		 String format = myItem.getString("f");
		 // Visibility is set in both branches because recycled rows keep the previous item's
		 // state.
		 if( format.equals("") ){
			 Format.setVisibility(View.GONE);
		 }else{
			 Format.setVisibility(View.VISIBLE);
		 	 Format.setText(myItem.getString("f"));
		 }

        // Rows other than 2 and 9 get an empty, hidden advert container here.
        handleAdRow(myView, position);
       } catch (Exception e) {
           e.printStackTrace();
       }
       
       // Return the completed view to render on screen
       return myView;
   }

}
