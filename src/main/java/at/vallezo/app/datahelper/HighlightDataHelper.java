/*
 * Fetches the user's highlights once and keeps them as raw JSON objects. It also stores the top
 * highlight's title and start time in the main context's preferences. loadHighlights queries only
 * while the list is empty; otherwise it runs the callback at once. During parsing, the entry whose
 * "t" equals the stored title has its "sD" time turned into zero-padded hour and minute strings,
 * which are written back to preferences.
 */
package at.vallezo.app.datahelper;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import at.vallezo.app.AAsyncJSONCallback;
import at.vallezo.app.AsyncJSONQuery;
import at.vallezo.app.T;
import at.vallezo.app.ValleZoMain;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HighlightDataHelper {
	private static HighlightDataHelper instance = new HighlightDataHelper();
	private ValleZoMain context;
	
	private ArrayList<JSONObject> items;
	
	public static HighlightDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
		instance.items = new ArrayList<JSONObject>();
	}
	
    public AsyncTask loadHighlights(final Runnable callback){
    	// An empty reply leaves the list empty, so the next call queries again.
    	if(items.size() == 0){
	    	try{
				return new AsyncJSONQuery(new AAsyncJSONCallback(callback){
						@Override
						public void acceptJSONObject(JSONObject jsonObject) {
							parseLoadResult(jsonObject);
							((Runnable)args[0]).run();
						}
						@Override
						public void acceptJSONArray(JSONArray jsonArray) {}
					})
					.execute(
						new URL("http://service.example/appService.svc/getHighlights/?uID="+context.userID)
					);
			}catch(MalformedURLException e){
				e.printStackTrace();
			}
    	}else{
    		// Cached path: the callback runs synchronously and null is returned, the same result
    		// as a failed URL build.
    		if(callback != null) callback.run();
    	}
		return null;
    }
    
    private void parseLoadResult(JSONObject jsonObject) {
		try {
			if(jsonObject != null && !jsonObject.getBoolean("iE")){
				JSONArray ja = jsonObject.getJSONArray("b");
				Date date;
				int len = ja.length();
				System.out.println("loaded "+len+" highlights");
				// The list is cleared only after the reply passes the error check. An exception
				// partway through leaves only the entries added before it.
				items.clear();
				for(int i=0; i<len; i++){
					JSONObject jo = ja.getJSONObject(i);
					// Compared with the stored title, which is "-" when none has been set.
					// Example: an "sD" parsing to 9:05 stores "09" and "05".
					if(jo.getString("t").equals(getTopHighlightTitle())){
						date = T.parseApiDate(jo.getString("sD"));
						int hour = date.getHours(), minutes = date.getMinutes();
						this.setTopHighlightHours((hour<10?"0":"")+hour);
						this.setTopHighlightMinutes((minutes<10?"0":"")+minutes);
					}
					items.add(jo);
				}
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    public ArrayList<JSONObject> getHighlights(){
    	return items;
    }
    
    public JSONObject getHighlight(int pos){
    	// Throws IndexOutOfBoundsException for a pos outside 0 to size minus 1.
    	return items.get(pos);
    }
    
    public void setTopHighlightTitle(String t){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putString("TopHighlightTitle", t);
		// commit writes synchronously, so the getters see the value straight away.
		editor.commit();
    }
    public void setTopHighlightHours(String h){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putString("TopHighlightHours", h);
		editor.commit();
    }
    public void setTopHighlightMinutes(String m){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putString("TopHighlightMinutes", m);
		editor.commit();
    }
    
    public String getTopHighlightTitle(){
    	return context.preferences.getString("TopHighlightTitle", "-");
    }
    
    public String getTopHighlightHours(){
    	// "20" and "15" are returned until a parse matches the top title.
    	return context.preferences.getString("TopHighlightHours", "20");
    }
    
    public String getTopHighlightMinutes(){
    	return context.preferences.getString("TopHighlightMinutes", "15");
    }
}
