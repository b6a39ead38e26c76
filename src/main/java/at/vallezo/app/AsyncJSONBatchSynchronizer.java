package at.vallezo.app;

import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncJSONBatchSynchronizer {

	private int activeQryCount = 0;
	private LinkedList<JSONBatchItem> items = new LinkedList<JSONBatchItem>();
	private IAsyncJSONCallback currentCallback;
	
	public void addBatchItem(URL qry, IAsyncJSONCallback callback) {
		// Once runBatch has set currentCallback, later items are ignored rather than queued.
		if(currentCallback != null) return; //batch in use
		items.add(new JSONBatchItem(qry, callback));
	}
	
	public void runBatch(IAsyncJSONCallback callback) {
		if(currentCallback != null) return;
		currentCallback = callback;
		// An empty batch reports completion at once, with null as the signal.
		if(items.isEmpty()) currentCallback.acceptJSONObject(null);
		while(! items.isEmpty()) {
			JSONBatchItem item = items.remove();
			AsyncJSONQuery ajqry = new AsyncJSONQuery(new JSONCallbackForward(item.callback));
			ajqry.execute(item.qry);
			activeQryCount++;
		}
	}
	
	private class JSONCallbackForward implements IAsyncJSONCallback {

		private IAsyncJSONCallback originalCallback;
		
		JSONCallbackForward(IAsyncJSONCallback originalCallback) {
			this.originalCallback = originalCallback;
		}
		
		@Override
		public void acceptJSONObject(JSONObject o) {
			// The item's own callback runs before the count drops, so its result is handled before
			// the batch completion fires.
			if(originalCallback != null) originalCallback.acceptJSONObject(o);
			activeQryCount--;
			// Every query ends in exactly one acceptJSONObject call (a failed fetch passes null) or
			// one acceptJSONArray call with an array, so the count reaches zero once all have ended.
			if(activeQryCount == 0) currentCallback.acceptJSONObject(null);
		}

		@Override
		public void acceptJSONArray(JSONArray a) {
			// A failed fetch passes null here as well as to acceptJSONObject, which counts it.
			if(a == null) return;
			if(originalCallback != null) originalCallback.acceptJSONArray(a);
			activeQryCount--;
			if(activeQryCount == 0) currentCallback.acceptJSONObject(null);
		}
		
	}
	
	private class JSONBatchItem {
		URL qry;
		IAsyncJSONCallback callback;
		
		JSONBatchItem(URL qry, IAsyncJSONCallback callback) {
			this.qry = qry;
			this.callback = callback;
		}
	}
	
}
