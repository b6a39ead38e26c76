package at.vallezo.app.datahelper;

import at.vallezo.app.T;

import org.json.JSONObject;

/**
 * A broadcast of a series that also tells whether it is a new episode.
 */
public class SeriesItem extends BroadcastItem
{
	public boolean newEpisode = false;

	public SeriesItem(JSONObject jo)
	{
		super(jo);
		try
		{
			newEpisode = jo.getBoolean(T.NEW_EPISODE);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
}
