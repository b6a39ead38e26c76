/*
 * Fetches the overview for one start time from the getOverview web service and keeps the parsed
 * result in memory. loadOverview starts the request and returns its task. When the response
 * arrives, parseLoadResult builds one OverviewItem per station entry, looking the station up in
 * StationDataHelper and parsing each broadcast into a BroadcastItem, and then the callback runs.
 * getOverview returns the last list that parsed completely.
 */
package at.vallezo.app.datahelper;

import android.os.AsyncTask;

import at.vallezo.app.AAsyncJSONCallback;
import at.vallezo.app.AsyncJSONQuery;
import at.vallezo.app.T;
import at.vallezo.app.ValleZoMain;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overview of one time: per station of the user, in the user's order, its broadcasts from
 * that time on.
 */
public class OverviewDataHelper {
	private static OverviewDataHelper instance = new OverviewDataHelper();
	private ValleZoMain context;
	
	private ArrayList<OverviewItem> items;
	
	public static OverviewDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
		// Starts as an empty list, so getOverview returns no stations rather than null before the
		// first successful load.
		instance.items = new ArrayList<OverviewItem>();
	}
	
	public AsyncTask loadOverview(Date date, final Runnable callback){
		AsyncTask task = null;
		try {
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseLoadResult(jsonObject);
					// Runs even when parsing failed; getOverview then still returns the earlier
					// result.
					if(args[0] != null) ((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(T.WEBSERVICE + "getOverview/?" + T.USER_ID + "=" + context.userID + "&" + T.START_DATE_TIME + "=" + URLEncoder.encode(T.getApiDate(date))));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		// Null when the URL could not be built; otherwise the running task, which the caller may
		// keep.
		return task;
	}
	
	private void parseLoadResult(JSONObject jsonObject) {
		try {
			if(jsonObject != null && !jsonObject.getBoolean(T.IS_ERROR)){
				JSONArray stations = jsonObject.getJSONArray(T.STATIONS);
				ArrayList<OverviewItem> list = new ArrayList<OverviewItem>();
				for(int i=0; i<stations.length(); i++){
					JSONObject s = stations.getJSONObject(i);
					OverviewItem oi = new OverviewItem();
					oi.station = StationDataHelper.getInstance().getStation(s.getInt(T.STATION_ID));
					JSONArray b = s.getJSONArray(T.BROADCASTS);
					for(int j=0; j<b.length(); j++){
						oi.broadcasts.add(new BroadcastItem(b.getJSONObject(j)));
					}
					list.add(oi);
				}
				// The new list replaces the old one only after every station has parsed. After an
				// error response or a JSONException, the previous overview stays.
				items = list;
			}else{
				context.showMessage(T.MSG_CONNECTION_ERROR);
			}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	public ArrayList<OverviewItem> getOverview(){
		return items;
	}
}
