/*
 * Keeps the current issue's articles in the local news table. loadNews looks for any row with the
 * issue number that IssueDataHelper reports. If there is none, it asks the getNews web service for
 * that user and issue, and parseLoadResult inserts each returned article before the callback runs.
 * getNewsList reads the rows back ordered by their sort value, and clearDB empties the table. init
 * must run first, because every method reaches the database through the stored ValleZoMain.
 */
package at.vallezo.app.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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

/**
 * Articles of the current issue. They are fetched once per issue and kept in the news table. The
 * column iN is quoted: unquoted, SQLite reads it as the keyword IN.
 */
public class NewsDataHelper {
	private static NewsDataHelper instance = new NewsDataHelper();
	private ValleZoMain context;
	
	public static NewsDataHelper getInstance(){
		return instance;
	}
	
	/**
	 * Must be called before any other method. Until then context is null, and each method reads
	 * sql or showMessage from it.
	 */
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
	}
	
	/**
	 * Runs the callback at once when the current issue's articles are stored, otherwise after
	 * they are fetched and stored.
	 */
	public void loadNews(final Runnable callback){
		int issueNumber = IssueDataHelper.getInstance().getCurrentIssueNumber();
		
		SQLiteDatabase db = context.sql.getReadableDatabase();
		// Only the existence of a row matters, so only id is fetched. A single stored article
		// counts as the whole issue being present.
		Cursor c = db.query("news", new String[] { "id" }, "\"iN\" = ?", new String[] { String.valueOf(issueNumber) }, null, null, null);
		boolean stored = c.moveToFirst();
		c.close();
		
		if(stored){
			if(callback != null) callback.run();
		}else{
			try {
				// The callback travels in the AAsyncJSONCallback's args and is read back as
				// args[0] after parsing.
				new AsyncJSONQuery(new AAsyncJSONCallback(callback){
					@Override
					public void acceptJSONObject(JSONObject jsonObject) {
						parseLoadResult(jsonObject);
						// Runs after parseLoadResult even when the response was an error and
						// nothing was stored.
						if(args[0] != null) ((Runnable)args[0]).run();
					}
					@Override
					public void acceptJSONArray(JSONArray jsonArray) {}
				})
				.execute(new URL(T.WEBSERVICE + "getNews/?" + T.USER_ID + "=" + context.userID + "&" + T.ISSUE_NUMBER + "=" + issueNumber));
			} catch (MalformedURLException e) { e.printStackTrace(); }
		}
	}
	
	private void parseLoadResult(JSONObject jsonObject) {
		try {
			// A null response or one with the error flag set shows the connection message and
			// stores nothing. A missing key throws JSONException, which is only printed, and any
			// rows already inserted stay.
			if(jsonObject != null && !jsonObject.getBoolean(T.IS_ERROR)){
				JSONArray ja = jsonObject.getJSONArray(T.NEWS);
				SQLiteDatabase db = context.sql.getWritableDatabase();
				for(int i=0; i<ja.length(); i++){
					JSONObject jo = ja.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("id", jo.getInt(T.NEWS_ID));
					// The key includes the quotes so that the generated SQL names the column "iN".
					cv.put("\"iN\"", jo.getInt(T.ISSUE_NUMBER));
					cv.put("pU", jo.getString(T.PICTURE_URL));
					cv.put("h", jo.getString(T.HEADLINE));
					cv.put("sH1", jo.getString(T.SUB_HEADLINE_1));
					cv.put("sH2", jo.getString(T.SUB_HEADLINE_2));
					cv.put("t", jo.getString(T.TEXT));
					cv.put("s", jo.getInt(T.SORT));
					db.insert("news", null, cv);
				}
			}else{
				context.showMessage(T.MSG_CONNECTION_ERROR);
			}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * The current issue's articles in their sort order.
	 */
	public ArrayList<NewsItem> getNewsList(){
		ArrayList<NewsItem> list = new ArrayList<NewsItem>();
		
		SQLiteDatabase db = context.sql.getReadableDatabase();
		// Filters on the issue number read at call time, so rows of other issues left in the table
		// are skipped.
		Cursor c = db.query("news", null, "\"iN\" = ?", new String[] { String.valueOf(IssueDataHelper.getInstance().getCurrentIssueNumber()) }, null, null, "s ASC");
		if(c.moveToFirst()){
			do {
				NewsItem ni = new NewsItem();
				// The s column only orders the rows and is not copied into the NewsItem.
				ni.newsID = c.getInt(c.getColumnIndex("id"));
				ni.pictureUrl = c.getString(c.getColumnIndex("pU"));
				ni.headline = c.getString(c.getColumnIndex("h"));
				ni.subHeadline1 = c.getString(c.getColumnIndex("sH1"));
				ni.subHeadline2 = c.getString(c.getColumnIndex("sH2"));
				ni.text = c.getString(c.getColumnIndex("t"));
				list.add(ni);
			} while(c.moveToNext());
		}
		c.close();
		
		return list;
	}
	
	/**
	 * Removes the articles of every issue, so the next loadNews fetches again.
	 */
	public void clearDB(){
		SQLiteDatabase db = context.sql.getWritableDatabase();
		db.delete("news", null, null);
	}
}
