/*
 * Holds one highlighted broadcast as a plain record of public fields with no behaviour; callers
 * fill and read the fields directly.
 */
package at.vallezo.app;

import java.util.Date;

public class HighlightItem {
	public int broadcastID;
	public int stationID;
	public String pictureURL;
	public String title;
	public String subHeadline;
	public String detailText;
	public String infoLine;
	public String infoText;
	public int duration;
	public int timePercent;
	public String[] fbIDs;
	public int countWatching;
	public String format;
	public boolean reminder;
	public Date startTime;
	public boolean hasDetail;
	public int ourScore;
	public boolean myTV;
	public String notificationText;
	public boolean runningNow;
}
