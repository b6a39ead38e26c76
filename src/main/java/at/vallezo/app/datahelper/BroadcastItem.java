/*
 * Plain data record for one broadcast, built either empty with safe defaults or from the service's
 * compact JSON keys.
 */
package at.vallezo.app.datahelper;

import at.vallezo.app.T;

import java.util.Date;

import org.json.JSONObject;

public class BroadcastItem
{
	public long id;
	public Date startDate;
	public int stationID;
	public String title, subHeadline, format, notificationText, infoLine;
	public int timeLine, duration;
	public int countWatching, wetiviCount;
	public String fbIDs;
	public boolean runningNow, hasDetail, myTV, reminder;
	public String pictureUrl, detailText, infoText;
	public int ourScore;

	/**
	 * Every string starts as "" and every number as 0 except id, which is -1, so binding code can
	 * call equals on the strings without a null check.
	 */
	public BroadcastItem()
	{
		id = -1;
		startDate = new Date();
		stationID = 0;
		title = "";
		subHeadline = "";
		format = "";
		notificationText = "";
		infoLine = "";

		timeLine = 0;
		duration = 0;

		countWatching = 0;
		wetiviCount = 0;
		fbIDs = "";

		runningNow = false;
		hasDetail = false;
		myTV = false;
		reminder = false;

		pictureUrl = "";
		detailText = "";
		infoText = "";
		ourScore = 0;
	}

	/**
	 * Unlike the no-arg constructor, this one leaves fields unset until parsed. A missing required
	 * key stops parsing, and every later field keeps Java's default, so its strings stay null.
	 */
	public BroadcastItem(JSONObject jo)
	{
		try
		{
			id = jo.getLong("bID");
			startDate = T.parseApiDate(jo.getString("sD"));
			stationID = jo.getInt("sID");
			title = jo.getString("t");
			subHeadline = jo.getString("sH");
			format = jo.getString("f");
			notificationText = jo.getString("nT");
			infoLine = jo.getString("iL");
			timeLine = jo.getInt("tL");

			duration = jo.getInt("d");
			countWatching = jo.getInt("cW");
			// wC, r and oS are optional keys, and their absence gives 0 or false instead of an
			// exception.
			wetiviCount = (jo.has("wC")) ? jo.getInt("wC") : 0;

			fbIDs = jo.getString("fbIDs");

			runningNow = jo.getBoolean("rN");
			hasDetail = jo.getBoolean("hD");
			myTV = jo.getBoolean("mT");
			reminder = (jo.has("r")) ? jo.getBoolean("r") : false;

			pictureUrl = jo.getString("pU");
			detailText = jo.getString("dT");
			infoText = jo.getString("iT");

			ourScore = (jo.has("oS")) ? jo.getInt("oS") : 0;
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
}
