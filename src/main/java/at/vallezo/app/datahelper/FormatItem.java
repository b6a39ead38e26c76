/*
 * Plain record for one format category, holding its display name, search name, count and sort
 * position.
 */
package at.vallezo.app.datahelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FormatItem
{
	public String name, searchName;
	public int count, sort;

	public FormatItem()
	{
		name = "";
		searchName = "";
		count = 0;
		sort = 0;
	}

	/**
	 * A missing key stops parsing, and the fields after it stay null or 0, because no defaults are
	 * set first.
	 */
	public FormatItem(JSONObject jobj)
	{
		try
		{
			name = jobj.getString("fN");
			searchName = jobj.getString("fSN");
			count = jobj.getInt("fC");
			sort = jobj.getInt("s");
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
}
