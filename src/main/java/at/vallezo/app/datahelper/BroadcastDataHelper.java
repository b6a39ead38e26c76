/*
 * Singleton that loads broadcast data from a JSON web service and caches it in memory. Details are
 * cached by broadcast id, their other airings by the same id, and station programmes by station
 * id. Network calls run as async queries whose callbacks fill the caches first and then run the
 * caller's Runnable or result callback. Replies are checked for a null object or a true "iE" flag,
 * and those cases show a connection-error message. init has to run before any other call, because
 * the context and all three maps are set only there.
 */
package at.vallezo.app.datahelper;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import at.vallezo.app.AAsyncJSONCallback;
import at.vallezo.app.AsyncJSONBatchSynchronizer;
import at.vallezo.app.AsyncJSONQuery;
import at.vallezo.app.IAsyncJSONCallback;
import at.vallezo.app.T;
import at.vallezo.app.ValleZoMain;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastDataHelper
{
	private ValleZoMain context;
	/**
	 * Detail cache keyed by broadcast id and filled by parseLoadResult.
	 */
	private HashMap<Long, BroadcastItem> broadcasts;
	/**
	 * Other airings of a broadcast, keyed by the id of the broadcast whose detail reply listed
	 * them under "b".
	 */
	private HashMap<Long, ArrayList<BroadcastItem>> broadcastsOtherDates;
	/**
	 * Latest programme list per station; a failed load stores an empty list.
	 */
	private HashMap<Integer, ArrayList<BroadcastItem>> stationBroadcasts;
	private static BroadcastDataHelper instance = new BroadcastDataHelper();

	public static BroadcastDataHelper getInstance() { return instance; }

	public static void init(ValleZoMain ctxt)
	{
		instance.context = ctxt;
		instance.broadcasts = new HashMap<>();
		instance.broadcastsOtherDates = new HashMap<>();
		instance.stationBroadcasts = new HashMap<>();
	}

	public void updateBroadcast(JSONObject broadcast)
	{
	}

	/**
	 * Fetches one broadcast's detail for the current user, caches it and then runs callback if it
	 * is not null. The returned task is null when the URL cannot be built.
	 */
	public AsyncTask loadBroadcast(long bID, Runnable callback)
	{
		AsyncTask task = null;
		try
		{
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback) {
				@Override public void acceptJSONObject(JSONObject jsonObject)
				{
					parseLoadResult(jsonObject);
					// The Runnable given to the AAsyncJSONCallback constructor is read back here
					// as args[0].
					if(args[0]!=null)((Runnable) args[0]).run();
				}
				@Override public void acceptJSONArray(JSONArray jsonArray) {}
			}).execute(new URL("http://app.tvguide.example/appService.svc/getDetail/?uID=" + context.userID + "&bID=" + bID));
		}
		catch (MalformedURLException e) { e.printStackTrace(); }

		return task;
	}

	/**
	 * Queues one detail request per id in a batch; each reply goes through parseLoadResult, and
	 * callback runs once the batch reports completion. An empty id array still starts the batch.
	 */
	public void loadBroadcasts(long[] bIDs, Runnable callback)
	{
		AsyncJSONBatchSynchronizer as = new AsyncJSONBatchSynchronizer();
		for (int c = 0; c < bIDs.length; c++)
		{
			try { as.addBatchItem(new URL("http://app.tvguide.example/appService.svc/getDetail/?uID=" + context.userID + "&bID=" + bIDs[c]), new IAsyncJSONCallback() {
				@Override public void acceptJSONObject(JSONObject jsonObject) { parseLoadResult(jsonObject); }
				@Override public void acceptJSONArray(JSONArray jsonArray) {}
			}); }
			catch (MalformedURLException e) { e.printStackTrace(); }
		}
		as.runBatch(new AAsyncJSONCallback(callback) {
			@Override public void acceptJSONObject(JSONObject jsonObject) { ((Runnable) args[0]).run(); }
			@Override public void acceptJSONArray(JSONArray jsonArray) {}
		});
	}

	/**
	 * An error reply shows a message and changes no cache. A good reply replaces any earlier entry
	 * for the same bID.
	 */
	private void parseLoadResult(JSONObject jsonObject)
	{
		try
		{
			if (jsonObject != null && !jsonObject.getBoolean("iE"))
			{
				BroadcastItem result = new BroadcastItem(jsonObject);
				broadcasts.put(jsonObject.getLong("bID"), result);

				if (jsonObject.has("b")) // has other dates
				{
					JSONArray ja = jsonObject.getJSONArray("b");
					int jal = ja.length();
					ArrayList<BroadcastItem> al = new ArrayList<>();
					for (int c = 0; c < jal; c++) al.add(new BroadcastItem(ja.getJSONObject(c)));

					broadcastsOtherDates.put(jsonObject.getLong("bID"), al);
				}
			}
			else { context.showMessage("Es ist ein Verbindungsfehler aufgetreten"); }
		}
		catch (JSONException e) { e.printStackTrace(); }
	}

	/**
	 * The int id is widened to long so it matches the Long keys of the detail cache.
	 */
	public boolean isBroadcastLoaded(int bID)
	{
		return broadcasts.containsKey((long) bID);
	}

	public BroadcastItem getBroadcast(long bID)
	{
		return broadcasts.get(bID);
	}

	public ArrayList<BroadcastItem> getBroadcastOtherDates(long bID)
	{
		return broadcastsOtherDates.get(bID);
	}

	public void setTopHighlightTitle(String title)
	{
		SharedPreferences.Editor spEdit = context.preferences.edit();
		spEdit.putString("TopHighlightTitle", title);
		// commit writes the preference synchronously, so the stored title can be read back right
		// after this returns.
		spEdit.commit();
	}

	public String getTopHighlightTitle()
	{
		// Returns "-" when no highlight title has been stored yet.
		return context.preferences.getString("TopHighlightTitle", "-");
	}

	public AsyncTask loadBroadcastsForStation(int stationID, Date time, Runnable callback)
	{
		AsyncTask task = null;
		try
		{
			// The station id is passed as a second argument, so the callback reads it back as
			// args[1] to pick the cache key.
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback, stationID) {
				@Override public void acceptJSONObject(JSONObject jsonObject)
				{
					ArrayList<BroadcastItem> b = new ArrayList<>();
					try
					{
						if (jsonObject != null && !jsonObject.getBoolean("iE"))
						{
							JSONArray ja = jsonObject.getJSONArray("b");
							int jal = ja.length();
							for (int c = 0; c < jal; c++)
							{
								b.add(new BroadcastItem(ja.getJSONObject(c)));
							}

							stationBroadcasts.put((Integer)args[1], b);
						}
						else { context.showMessage("Es ist ein Verbindungsfehler aufgetreten"); }
					}
					catch (Exception ex) { ex.printStackTrace(); }

					// Runs even after an error reply or a parse failure, so a station lookup
					// afterwards gives an empty list rather than a stale one.
					stationBroadcasts.put((Integer)args[1], b);

					if(args[0]!=null)((Runnable) args[0]).run();
				}
				@Override public void acceptJSONArray(JSONArray jsonArray) {}
			}).execute(new URL("http://app.tvguide.example/appService.svc/getProgramForStation/?sID=" + stationID + "&sD=" + URLEncoder.encode(T.getApiDate(time)) + "&hV=NULL"));
		}
		catch (MalformedURLException e) { e.printStackTrace(); }

		return task;
	}

	/**
	 * Returns null until loadBroadcastsForStation has completed for this station.
	 */
	public ArrayList<BroadcastItem> getBroadcastsForStation(int stationID)
	{
		return stationBroadcasts.get(stationID);
	}

	/**
	 * Searches broadcasts for the current user and hands the result list to callback; results are
	 * not cached.
	 */
	public AsyncTask searchBroadcasts(String query, BroadcastDataHelperCallback callback)
	{
		AsyncTask task = null;
		try
		{
			task = new AsyncJSONQuery(new AAsyncJSONCallback(callback) {
				@Override public void acceptJSONObject(JSONObject jsonObject) {
					ArrayList<BroadcastItem> b = new ArrayList<>();
					try
					{
						if (jsonObject != null && !jsonObject.getBoolean("iE"))
						{
							JSONArray ja = jsonObject.getJSONArray("b");
							int jal = ja.length();
							for(int c = 0; c < jal; c++)
							{
								JSONObject ji = ja.getJSONObject(c);
								b.add(new BroadcastItem(ji));
							}
						}
						else { context.showMessage("Es ist ein Verbindungsfehler aufgetreten"); }
					}
					catch (Exception ex) { ex.printStackTrace(); }

					// An error or parse failure still calls back, with an empty or partial list.
					if(args[0]!=null) ((BroadcastDataHelperCallback)args[0]).acceptResult(b);
				}
				@Override public void acceptJSONArray(JSONArray jsonArray) {}
			}).execute(new URL("http://app.tvguide.example/appService.svc/getSearch/?uID=" + context.userID + "&s=" + URLEncoder.encode(query)));
		}
		catch (MalformedURLException e) { e.printStackTrace(); }

		return task;
	}
}
