package at.vallezo.app.datahelper;

import java.util.ArrayList;

/**
 * One station of the overview with its broadcasts from the asked time on.
 */
public class OverviewItem
{
	public StationItem station;
	public ArrayList<BroadcastItem> broadcasts;

	public OverviewItem()
	{
		station = null;
		broadcasts = new ArrayList<BroadcastItem>();
	}
}
