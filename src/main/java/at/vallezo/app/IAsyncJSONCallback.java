/*
 * Receives a parsed JSON result, either as an array or as an object.
 */
package at.vallezo.app;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IAsyncJSONCallback {
	public void acceptJSONArray(JSONArray ja);
	public void acceptJSONObject(JSONObject jo);
}
