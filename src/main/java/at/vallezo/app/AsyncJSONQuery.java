/*
 * Fetches the body at one URL on a background thread and hands the parsed JSON to a callback on
 * the UI thread. doInBackground reads the whole response as UTF-8 text into a tokener, or returns
 * null on any exception. onPostExecute then parses it and calls acceptJSONObject or
 * acceptJSONArray. If fetching or parsing fails, it calls both methods with null instead.
 */
package at.vallezo.app;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AsyncJSONQuery extends AsyncTask<URL, JSONTokener, JSONTokener> {

	private IAsyncJSONCallback callback;
	
	public AsyncJSONQuery(IAsyncJSONCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected JSONTokener doInBackground(URL... qry) {
		BufferedReader br = null;
		try {
			// Only the first URL passed to execute is fetched; any others are ignored.
			URL qryURL = qry[0];
			
			System.out.println("run query: " + qryURL.toString());
			InputStream is = qryURL.openStream();
			StringWriter response = new StringWriter();
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 512);
			char[] buffer = new char[512];
			int total = 0;
			// read returns -1 at end of stream; total counts characters, not bytes.
			for(int n; (n = br.read(buffer)) != -1;) {
				response.write(buffer, 0, n);
				total += n;
			}
			br.close();
			System.out.println("loaded (" + total + " B): " + response.toString());
			return new JSONTokener(response.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
			// After a failure; closing a closed reader does nothing.
			try { if(br != null) br.close(); } catch(Exception closing) { closing.printStackTrace(); }
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONTokener json) {
		// A null callback means the result is dropped and nothing is called.
		if(callback != null && json != null) {
			try {
				// Parsing runs on the UI thread. A top-level value that is neither an object nor
				// an array, or a parse error, ends the query as a failed fetch does.
				Object j = json.nextValue();
				if(j instanceof JSONObject) callback.acceptJSONObject((JSONObject) j);
				else if(j instanceof JSONArray) callback.acceptJSONArray((JSONArray) j);
				else throw new JSONException("neither object nor array: " + j);
			}
			catch(JSONException e) {
				e.printStackTrace();
				// Both methods get null, so a listener that handles only one of them still learns
				// that the query ended.
				callback.acceptJSONObject(null);
				callback.acceptJSONArray(null);
			}
		}
		else if(callback != null) {
			callback.acceptJSONObject(null);
			callback.acceptJSONArray(null);
		}
	}
	
}
