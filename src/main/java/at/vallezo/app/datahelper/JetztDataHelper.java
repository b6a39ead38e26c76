/*
 * Loads the broadcasts running at a given time and keeps them as raw JSON objects. A null date is
 * sent as "NULL". Each load clears the list first, so getCurrentBroadcasts shows an empty list
 * until the reply is parsed. After an error reply the list stays empty.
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
import org.json.JSONObject;

public class JetztDataHelper {
	private static JetztDataHelper instance = new JetztDataHelper();
	private ValleZoMain context;
	
	private ArrayList<JSONObject> items;
	
	public static JetztDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
		instance.items = new ArrayList<JSONObject>();
	}
	
    public AsyncTask loadCurrentBroadcasts(Date date, final Runnable callback){
    	// The list is cleared synchronously, before the request is even sent.
    	items.clear();
        try{
			return new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseLoadResult(jsonObject);
					// Here a null callback is allowed and is simply skipped.
					if(args[0] != null) ((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(
				new URL("http://service.example/appService.svc/getProgramForTime/?uID="+context.userID+"&"+"sD"+"="+(date != null ? URLEncoder.encode(T.getApiDate(date)) : "NULL"))
			);
		}catch(MalformedURLException e){
			e.printStackTrace();
		}
		// Reached only when building the URL fails. The callback is then never run.
		return null;
    }
    
    private void parseLoadResult(JSONObject jsonObject) {	
		try {
			if(jsonObject != null && !jsonObject.getBoolean("iE")){
				JSONArray ja = jsonObject.getJSONArray("b");
				int len = ja.length();
				// Appends to the list, relying on the clear at the start of loadCurrentBroadcasts.
				for(int i=0; i<len; i++){
					JSONObject jo = ja.getJSONObject(i);
					items.add(jo);
				}
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    public ArrayList<JSONObject> getCurrentBroadcasts(){
    	return items;
    }
}
