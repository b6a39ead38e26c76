/*
 * Caches per-user format counts, the broadcasts of one genre, the series and the blockbusters, all
 * fetched as JSON from the app service and kept on one shared instance. init must run before any
 * load, because it sets the context that supplies the user ID and messages, and it creates the
 * collections. Each load starts an AsyncJSONQuery whose handler parses the reply into a field and
 * then runs the caller's Runnable. The getters return those same lists. loadGenre depends on
 * loadGenreCounts having run first, because a genre's search name is read from its FormatItem in
 * counts.
 */
package at.vallezo.app.datahelper;

import android.os.AsyncTask;

import at.vallezo.app.AAsyncJSONCallback;
import at.vallezo.app.AsyncJSONQuery;
import at.vallezo.app.ValleZoMain;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreDataHelper {
	/**
	 * Created eagerly, but its fields stay null until init is called.
	 */
	private static GenreDataHelper instance = new GenreDataHelper();
	private ValleZoMain context;
	
	/**
	 * Keyed by each entry's "fN" value. A later count load overwrites entries with the same name
	 * but never removes entries that are no longer sent.
	 */
	private HashMap<String, FormatItem> counts;
	private ArrayList<BroadcastItem> genre;
	private ArrayList<SeriesItem> series;
	private ArrayList<BlockbusterItem> blockbusters;
	
	/**
	 * Set before the request starts, so it names the requested genre even when that load fails.
	 */
	public String currentGenre;
	
	public static GenreDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
		instance.counts = new HashMap<String, FormatItem>();
		instance.series = new ArrayList<SeriesItem>();
		instance.genre = new ArrayList<BroadcastItem>();
		instance.blockbusters = new ArrayList<BlockbusterItem>();
	}

	// Count
	public AsyncTask loadGenreCounts(final Runnable callback){
		// Stays null when building the URL throws, so the caller gets null and the callback is
		// never run.
		AsyncTask task = null;
		try {
			// The caller's Runnable goes into the AAsyncJSONCallback and is read back as args[0]
			// once the reply is parsed.
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseGenreCounts(jsonObject);
					((Runnable)args[0]).run();
				}
				// Array replies are ignored; the callback runs only from acceptJSONObject.
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(
				new URL(String.format("http://service.example/appService.svc/getFormatCount/?uID=%s&hV=NULL", context.userID))
			);
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return task;
	}
	
	private void parseGenreCounts(JSONObject jsonObj) {
		try{
			// A null reply, or one whose "iE" flag is true, shows the connection-error message. A
			// missing key throws JSONException, which is only printed. In every case the handler
			// still runs the callback afterwards.
			if(jsonObj != null && ! jsonObj.getBoolean("iE")){
				JSONArray f = jsonObj.getJSONArray("f");
				for (int i=0; i<f.length(); i++) {
					JSONObject e = f.getJSONObject(i);
					counts.put(e.getString("fN"), new FormatItem(e));
				}
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	public int getFormatCount(String name){
		// A name that no count load has delivered gives 0, not an error.
		return (counts.containsKey(name)) ? counts.get(name).count : 0;
	}
	
	// Genre Liste
	public AsyncTask loadGenre(final String genre, final Runnable callback){
		// The search name comes with the counts: without them (their load was cancelled or failed)
		// this ends as a failed load does.
		if(!counts.containsKey(genre)){
			// The callback runs synchronously here, before null is returned.
			context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			callback.run();
			return null;
		}
		AsyncTask task = null;
		try {
			currentGenre = genre;
			// The f parameter is the genre's searchName from counts, URL-encoded with the platform
			// default charset.
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseGenre(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(String.format("http://service.example/appService.svc/getSearchFormat/?uID=%s&f=%s", context.userID, URLEncoder.encode(counts.get(genre).searchName))));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return task;
	}
	
	private void parseGenre(JSONObject jsonObj) {
		try{
			if(jsonObj != null && ! jsonObj.getBoolean("iE")){
				// The list is cleared only on a good reply. After a failed load it still holds the
				// previous genre, while currentGenre already names the new one.
				genre.clear();
				JSONArray b = jsonObj.getJSONArray("b");
				for (int i=0; i<b.length(); i++) {
					JSONObject e = b.getJSONObject(i);
					genre.add(new BroadcastItem(e));
				}
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	public ArrayList<BroadcastItem> getGenre(){
		// Returns the live list, which the next successful parseGenre clears and refills in place.
		return genre;
	}
	
	// Serien
	public AsyncTask loadSeries(final Runnable callback){
		AsyncTask task = null;
		try {
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseSeries(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(String.format("http://service.example/appService.svc/getSeries/?uID=%s", context.userID)));
	
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return task;
	}
	
	private void parseSeries(JSONObject jsonObj) {
		try{
			if(jsonObj != null && ! jsonObj.getBoolean("iE")){
				series.clear();
				JSONArray b = jsonObj.getJSONArray("b");
				for (int i=0; i<b.length(); i++) {
					JSONObject e = b.getJSONObject(i);
					// Each entry is tagged with "f" = "SERIE" before the SeriesItem is built from
					// it.
					e.put("f", "SERIE");
					series.add(new SeriesItem(e));
				}
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		}catch(JSONException ex){ex.printStackTrace();}
	}
	
	public ArrayList<SeriesItem> getSeries(){
		return series;
	}
	
	/**
	 * Builds a fresh list on each call, holding only the series with newEpisode set. It is empty
	 * if none match or if series has not loaded.
	 */
	public ArrayList<SeriesItem> getNewSeries(){
		ArrayList<SeriesItem> out = new ArrayList<SeriesItem>();
		
		for(SeriesItem  bi : series){
			if(bi.newEpisode) out.add(bi);
		}
		
		return out;
	}
	
	// Blockbuster
	public AsyncTask loadBlockbuster(final Runnable callback){
		AsyncTask task = null;
		try {
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback){
				@Override
				public void acceptJSONObject(JSONObject jsonObject) {
					parseBlockbuster(jsonObject);
					((Runnable)args[0]).run();
				}
				@Override
				public void acceptJSONArray(JSONArray jsonArray) {}
			})
			.execute(new URL(String.format("http://service.example/appService.svc/getBlockbuster/?uID=%s", context.userID)));
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return task;
	}
	
	private void parseBlockbuster(JSONObject jsonObj) {
		try{
			if(jsonObj != null && ! jsonObj.getBoolean("iE")){
				blockbusters.clear();
				JSONArray b = jsonObj.getJSONArray("b");
				for (int i=0; i<b.length(); i++) {
					JSONObject e = b.getJSONObject(i);
					// Each entry is tagged with "f" = "BLOCKBUSTER" before the BlockbusterItem is
					// built.
					e.put("f", "BLOCKBUSTER");
					blockbusters.add(new BlockbusterItem(e));
				}
			}else{
				context.showMessage("Es ist ein Verbindungsfehler aufgetreten");
			}
		}catch(JSONException ex){ ex.printStackTrace(); }
	}
	
	public ArrayList<BlockbusterItem> getBlockbuster(){
		return blockbusters;
	}
}
