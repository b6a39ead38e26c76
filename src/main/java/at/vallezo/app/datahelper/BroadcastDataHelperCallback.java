/*
 * Receives the list of broadcasts found by a search request.
 */
package at.vallezo.app.datahelper;

import java.util.ArrayList;

public interface BroadcastDataHelperCallback
{
	public void acceptResult(ArrayList<BroadcastItem> b);
}
