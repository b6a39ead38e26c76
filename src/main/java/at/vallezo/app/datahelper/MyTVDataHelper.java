/*
 * Loads the user's personal TV list and a top list as BroadcastItems. It also adds entries to or
 * removes them from the personal list on the service, keeping scheduled notifications in step with
 * each reply. init must run first, and it creates only the personal list, so getTopBroadcasts
 * returns null until a loadTop reply parses. Each parse assigns a new list instead of clearing the
 * old one, so a list a caller obtained earlier keeps its old contents. Insert and delete both pass
 * their reply to doMyTVChange, which schedules or cancels one notification per entry of its "n"
 * array.
 */
package at.vallezo.app.datahelper;

import android.os.AsyncTask;

import at.vallezo.app.AAsyncJSONCallback;
import at.vallezo.app.AsyncJSONQuery;
import at.vallezo.app.T;
import at.vallezo.app.ValleZoMain;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTVDataHelper{
	private static MyTVDataHelper instance = new MyTVDataHelper();
	private ValleZoMain context;
	
	private Runnable loadCallback;
	
	private ArrayList<BroadcastItem> broadcasts; 
	private ArrayList<BroadcastItem> topBroadcasts;
	
	public static MyTVDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
		instance.broadcasts = new ArrayList<BroadcastItem>();
	}
	
    public AsyncTask loadMyTV(final Runnable callback){
    	this.loadCallback = callback;
		AsyncTask task = null;
    	try {
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseMyTVLoadResult(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(String.format("http://service.example/appService.svc/getMyTV/?uID=%s", context.userID)));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return task;
    }
    
    private void parseMyTVLoadResult(JSONObject jsonObject) {
		try {
			if(jsonObject != null && ! jsonObject.getBoolean("iE")){
				JSONArray items = jsonObject.getJSONArray("b");
				// The new list is assigned before the loop, so an exception partway through leaves
				// it partly filled.
				this.broadcasts = new ArrayList<BroadcastItem>();
				for (int i=0; i<items.length(); i++) {
					broadcasts.add(new BroadcastItem(items.getJSONObject(i)));
			    }
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		} catch (JSONException e) { e.printStackTrace(); }
    }
    
    public ArrayList<BroadcastItem> getMyTVBroadcasts(){
    	return broadcasts;
    }

    public AsyncTask loadTop(final Runnable callback){
    	this.loadCallback = callback;
    	AsyncTask task = null;
    	try {
			// The top list request carries no user ID.
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseTopLoadResult(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL("http://service.example/appService.svc/getMyTVTop"));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return task;
    }
    
    private void parseTopLoadResult(JSONObject jsonObject) {
		try {
			if(jsonObject != null && ! jsonObject.getBoolean("iE")) {
				JSONArray items = jsonObject.getJSONArray("b");
				this.topBroadcasts = new ArrayList<BroadcastItem>();
				for (int i=0; i<items.length(); i++) {
					topBroadcasts.add(new BroadcastItem(items.getJSONObject(i)));
			    }
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		} catch (JSONException e) { e.printStackTrace(); }
    }
    
	public ArrayList<BroadcastItem> getTopBroadcasts(){
		// null until the first successful parseTopLoadResult.
		return topBroadcasts;
	}
	
	public AsyncTask insertInMyTV(long bID, boolean allSeries, final Runnable callback){
		try {
			// The query's bID parameter is the broadcast ID. aS is "1" when allSeries is set and
			// "0" otherwise.
			return new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					MyTVDataHelper.this.doMyTVChange(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(String.format("http://service.example/appService.svc/insertInMyTV/?uID=%s&%s=%s&%s=%s", context.userID, "bID", bID, "aS", allSeries ? "1" : "0")));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		// Reached only when building the URL fails; the callback is then not run.
		return null;
	}
	
    public AsyncTask deleteFromMyTV(long bID, boolean allSeries, final Runnable callback){
		try {
			return new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					MyTVDataHelper.this.doMyTVChange(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(String.format("http://service.example/appService.svc/deleteFromMyTV/?uID=%s&%s=%s&%s=%s", context.userID, "bID", bID, "aS", allSeries ? "1" : "0")));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return null;
    }
    
    private void doMyTVChange(JSONObject jsonObject){
    	// A null reply changes nothing, though the handler still runs the callback.
    	if(jsonObject != null) {
			try{
				JSONArray ja = jsonObject.getJSONArray("n");
				int jal = ja.length();
				for(int i=0; i<jal; i++){
					JSONObject jo = ja.getJSONObject(i);
					// An "a" of 1 or more schedules a notification from "bID", the "bT" title and
					// the parsed "sD" time. 0 deletes the notification for that ID. Negative
					// values are ignored.
					if(jo.getInt("a") >= 1) { //Insert
						NotificationDataHelper.getInstance().scheduleNotification(jo.getLong("bID"), jo.getString("bT"), T.parseApiDate(jo.getString("sD")));
					}else if(jo.getInt("a") == 0) { //Delete
						NotificationDataHelper.getInstance().deleteNotification(jo.getLong("bID"));
					}
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
    }
}
