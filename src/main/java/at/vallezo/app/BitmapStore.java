/*
 * Stores downloaded images as private app files, indexed by rows in the SQLite table bitmaps (url,
 * alias, name, expire_date), with an in-memory map from URL string to decoded Bitmap. init must
 * run before any other call: it sets the context whose sql helper and file methods every member
 * uses, starts a background purge of expired rows, and creates the RAM cache. loadBitmap downloads
 * a URL only when no row for it exists, then runs its callback on the UI thread. getBitmap reads
 * the stored file back by URL or alias.
 */
package at.vallezo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BitmapStore {

	/**
	 * Created eagerly; its context and ramCache stay null until init is called.
	 */
	private static BitmapStore instance = new BitmapStore();
	private ValleZoMain context;
	/**
	 * One flag shared by all downloads: set once bytes are written, cleared when any download
	 * finishes, so with two running the first to end clears it.
	 */
	private static boolean loading = false;
	
	/**
	 * Keyed by URL string; filled only by getBitmap with useRamCache true, emptied by
	 * clearRamCache and per entry by deleteBitmap(URL).
	 */
	private HashMap<String, Bitmap> ramCache;
	
	private BitmapStore() {};
	
	public static BitmapStore getInstance() {
		return instance;
	}
	
	public static void init(ValleZoMain ctxt) {
		instance.context = ctxt;
		instance.cleanUp();
		instance.ramCache = new HashMap<String, Bitmap>();
	}
	
	public void loadBitmap(URL src, String alias, Runnable callback, Date keepUntil) {
		if(callback == null) callback = new Runnable() {
			@Override public void run() {}
		};
		if(! exists(src)) {
			// Rows already under this alias are removed first, so the alias then refers only to
			// the new download.
			if(alias != null && exists(alias)) 
				deleteBitmap(alias);
			(new AsyncTask<Object, Void, Void>() {

				private String currentAlias;
				private Runnable currentCallback;
				
				@Override
				protected Void doInBackground(Object... params) {
					FileOutputStream fos = null;
					InputStream is = null;
					try {
						System.out.println("loading bitmap " + params[0]);
						// params follow the order given to execute: src, keepUntil, callback,
						// alias.
						currentCallback = (Runnable) params[2];
						currentAlias = (String) params[3];
						// The file name is the URL's path and query with '/' turned into ':', e.g.
						// /img/a.png becomes :img:a.png; deleteBitmap(URL) derives the same name.
						fos = context.openFileOutput(((URL) params[0]).getFile().replace('/', ':'), Context.MODE_PRIVATE);
						is = ((HttpURLConnection) ((URL) params[0]).openConnection()).getInputStream();
						int amount = 0;
						byte[] buffer = new byte[512];
						while(amount >= 0) {
							amount = is.read(buffer);
							if(amount >= 0) {
								fos.write(buffer, 0, amount);
								loading = true;
							}
						}
						is.close();
						fos.close();
						
						System.out.println("writing bitmap to sql " + params[0]);
						// The row is written only after the file is complete; if the download
						// throws, no row exists, so exists stays false and a later call downloads
						// again.
						SQLiteDatabase db = context.sql.getWritableDatabase();
						System.out.println(db);
						ContentValues cv = new ContentValues();
						cv.put("url", ((URL) params[0]).toString());
						cv.put("alias", currentAlias);
						cv.put("name", ((URL) params[0]).getFile().replace('/', ':'));
						// The date is stored in the helper's text format, which Cleaner compares
						// as a string.
						cv.put("expire_date", context.sql.getSQLDate((Date) params[1]));
						db.insert("bitmaps", null, cv);
						System.out.println("loaded and saved bitmap");
					}
					catch(Exception e) { e.printStackTrace(); }
					finally {
						// After a failure; closing a closed stream does nothing.
						try { if(is != null) is.close(); } catch(Exception e) { e.printStackTrace(); }
						try { if(fos != null) fos.close(); } catch(Exception e) { e.printStackTrace(); }
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void v) {
					// This runs after failed downloads too, so the callback fires even when
					// nothing was stored and getBitmap returns null.
					loading = false;
					currentCallback.run();
				}
				
			}).execute(src, keepUntil, callback, alias); 
		}
		else callback.run();
	}
	
	public void clearRamCache() {
		System.out.println("clear ram cache");
		ramCache.clear();
	}
	
	/**
	 * Default expiry is one calendar month and then one week after now.
	 */
	public void loadBitmap(URL src, String alias, Runnable callback) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.WEEK_OF_YEAR, 1);
		loadBitmap(src, alias, callback, cal.getTime());
	}
	
	/**
	 * Any stored row for the URL counts; the query runs on the calling thread.
	 */
	public boolean exists(URL src) {
		boolean result;
		SQLiteDatabase db = context.sql.getReadableDatabase();
		String[] cols = {"url"};
		Cursor c = db.query("bitmaps", cols, "url LIKE ?", new String[] {src.toString()}, null, null, null);
		System.out.println("checking exists");
		if((c != null) && c.moveToFirst()) {
			c.close();
			result = true;
		}
		else if(c != null) {
			c.close();
			result = false;
		}
		else result = false;
		return result;
	}
	
	public boolean exists(String alias) {
		boolean result;
		SQLiteDatabase db = context.sql.getReadableDatabase();
		String[] cols = {"alias"};
		Cursor c = db.query("bitmaps", cols, "alias LIKE ?", new String[] {alias}, null, null, null);
		if((c != null) && c.moveToFirst()) {
			c.close();
			result = true;
		}
		else if(c != null) {
			c.close();
			result = false;
		}
		else result = false;
		return result;
	}
	
	public Bitmap getBitmap(URL src) {
		return getBitmap(src, true);
	}
	
	public Bitmap getBitmap(URL src, boolean useRamCache) {
		Bitmap out;
		// The cache is checked whatever useRamCache is; the flag only decides whether a freshly
		// decoded bitmap is added.
		if(ramCache.containsKey(src.toString())) {
			out = ramCache.get(src.toString());
		}
		else {
			SQLiteDatabase db = context.sql.getReadableDatabase();
			String[] cols = {"name"};
			// The limit "0, 1" reads only the first matching row.
			Cursor c = db.query("bitmaps", cols, "url LIKE ?", new String[] {src.toString()}, null, null, null, "0, 1");
			if((c != null) && c.moveToFirst()) {
				int name = c.getColumnIndex("name");
				try {
					InputStream in = context.openFileInput(c.getString(name).replace('/', ':'));
					c.close();
					out = BitmapFactory.decodeStream(in);
					in.close();
					if(useRamCache) ramCache.put(src.toString(), out);
					return out;
				}
				catch(Exception e) { e.printStackTrace(); }
			}
			else {
				System.out.println("image not found: " + src);
			}
			// Reached when no row matched or reading the file threw; the result is then null.
			c.close();
			out = null;
		}
		return out;
	}
	
	/**
	 * Lookups by alias skip the RAM cache and decode the file on every call.
	 */
	public Bitmap getBitmap(String alias) {
		Bitmap out = null;
		SQLiteDatabase db = context.sql.getReadableDatabase();
		String[] cols = {"alias", "name"};
		Cursor c = db.query("bitmaps", cols, "alias LIKE ?", new String[] {alias}, null, null, null, "0, 1");
		if((c != null) && c.moveToFirst()) {
			int name = c.getColumnIndex("name");
			try {
				InputStream in = context.openFileInput(c.getString(name).replace('/', ':'));
				c.close();
				out = BitmapFactory.decodeStream(in);
				in.close();
				return out;
			}
			catch(Exception e) { e.printStackTrace(); }
		}
		c.close();
		return out;
	}
	
	public void deleteBitmap(URL src) {
		if(exists(src)) {
			// The cache entry is dropped even when the file cannot be deleted; the row is removed
			// only after the file is.
			ramCache.remove(src.toString());
			SQLiteDatabase db = context.sql.getWritableDatabase();
			if(context.deleteFile(src.getFile().replace('/', ':'))) {
				db.delete("bitmaps", "url LIKE ?", new String[] {src.toString()});
				System.out.println("deleted image: " + src.toString());
			}
			else System.out.println("couldn't delete image");
		}
	}
	
	public void deleteBitmap(String alias) {
		// Every row with this alias is removed, each file name derived from its stored URL.
		if(exists(alias)) {
			SQLiteDatabase db = context.sql.getReadableDatabase();
			SQLiteDatabase dbw = context.sql.getWritableDatabase();
			Cursor c = db.query("bitmaps", new String[] {"url, alias"}, "alias LIKE ?", new String[] {alias}, null, null, null);
			if((c != null) && c.moveToFirst()) do {
				String url = c.getString(c.getColumnIndex("url"));
				try {
					if(context.deleteFile((new URL(url)).getFile().replace('/', ':'))) {
						dbw.delete("bitmaps", "url LIKE ?", new String[] {url});
						System.out.println("deleted image: " + url);
					}
					else System.out.println("couldn't delete image");
				}
				catch(Exception e) { e.printStackTrace(); }
			} while(c.moveToNext());
			if(c != null) c.close();
		}
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Returns at once; the purge finishes later on a background thread.
	 */
	public void cleanUp() {
		(new Cleaner()).execute();
	}
	
	private class Cleaner extends AsyncTask<Void, Void, Void> {

		
		@Override
		protected Void doInBackground(Void... params) {
			Date now = new Date();
			String sqlNow = context.sql.getSQLDate(now);
			SQLiteDatabase db = context.sql.getReadableDatabase();
			System.out.println(sqlNow);
			// Expired rows are found by string comparison, so this ordering holds only if
			// getSQLDate's text sorts chronologically.
			Cursor c = db.query("bitmaps", new String[] {"url", "name"}, "expire_date < '" + sqlNow + "'", null, null, null, null);
			if(c != null) for(boolean cState = c.moveToFirst(); cState; cState = c.moveToNext()) {
				// Unlike deleteBitmap, the stored name column is used directly as the file name.
				if(context.deleteFile(c.getString(c.getColumnIndex("name")))) {
					String url = c.getString(c.getColumnIndex("url"));
					db.delete("bitmaps", "url LIKE ?", new String[] {url});
					System.out.println("deleted image: " + url);
				}
				else System.out.println("couldn't delete image");
			}
			c.close();
			return null;
		}
		
	}
	
}
