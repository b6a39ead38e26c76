/*
 * Base for JSON result callbacks that keeps its constructor arguments in args for subclasses; args
 * stays null if passed null.
 */
package at.vallezo.app;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AAsyncJSONCallback implements IAsyncJSONCallback {

	protected Object[] args;
	
	public AAsyncJSONCallback(Object... args) {
		if(args != null) this.args = args; 
	} 
	
	public abstract void acceptJSONObject(JSONObject o); 
	public abstract void acceptJSONArray(JSONArray o);
 
}
