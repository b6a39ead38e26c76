/*
 * Broadcast entry for a movie listing, parsed from a compact JSON object with extra nature, actors
 * and premiere fields.
 */
package at.vallezo.app.datahelper;

import at.vallezo.app.T;

import org.json.JSONObject;

public class BlockbusterItem extends BroadcastItem
{
	public boolean premiere = false;
	public String nature = "", actors = "";

	/**
	 * The implicit super() runs first, so fields not read here, such as subHeadline, keep their
	 * empty defaults. A missing key stops parsing at that point and leaves the later fields at
	 * their defaults.
	 */
	public BlockbusterItem(JSONObject jo)
	{
		try
		{
			id = jo.getLong("bID");
			startDate = T.parseApiDate(jo.getString("sD"));
			stationID = jo.getInt("sID");
			title = jo.getString("t");
			nature = jo.getString("n");
			infoLine = jo.getString("iL");
			actors = jo.getString("a");
			pictureUrl = jo.getString("pU");
			format = jo.getString("f");
			premiere = jo.getBoolean("p");
		}
		catch (Exception ex) { ex.printStackTrace(); }

	}
}
