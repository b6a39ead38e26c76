/*
 * Gathers app-wide constants: a web service base address, many short string keys, one readable
 * message, and two static helpers converting between Date and text.
 */
package at.vallezo.app;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * Final, with only static members, so it holds no state and is used by name.
 */
public final class T {
	
	/**
	 * Ends with a slash, so paths appended to it need no leading one.
	 */
	public final static String WEBSERVICE = "http://api.service.example/appService.svc/";
	
	/**
	 * Keys are not unique across the class: TEXT and TITLE are both "t", STATIONS, SORT and
	 * SEARCH_STRING are all "s", and DEVICE_TYPE and DETAIL_TEXT are both "dT". A value alone
	 * therefore can't tell which constant produced it.
	 */
	public final static String DEVICE_TYPE = "dT";
	public final static String HASH_VALUE = "hV";
	public final static String MY_TV = "mT";
	public final static String LOCALE = "l";
	
	public final static String USER_ID = "uID";
	public final static String FBID = "fbID";
	public final static String STATION_ID = "sID";
	public final static String STATION_SORT = "so";
	public final static String STATIONS = "s";
	public final static String SELECTED = "se";
	public final static String REMINDER = "r";
	public final static String NEW_EPISODE = "nE";
	public final static String NEWS_ID = "nID";
	public final static String TEXT = "t";
	public final static String TIME_LINE = "tL";
	public final static String DATE_LINE = "dL";
	public final static String INFO_LINE = "iL";	
	public final static String INFO_TEXT = "iT";
	public final static String TITLE = "t";
	public final static String HEADLINE = "h";
	public final static String SUB_HEADLINE = "sH";
	public final static String SUB_HEADLINE_1 = "sH1";
	public final static String SUB_HEADLINE_2 = "sH2";
	public final static String DURATION = "d";
	public final static String FORMAT = "f";
	public final static String ACTION = "a";
	public final static String PREMIERE = "p";
	public final static String WE_TIVI = "w";
	public final static String FBIDS = "fbIDs";
	public final static String STATION_SHORT_NAME = "sSN";
	public final static String STATION_LOGO_BW_URL = "lBWU";
	public final static String STATION_LOGO_URL = "lU";
	public final static String FORMAT_NAME = "fN";
	public final static String STATION_LOGO_OVERVIEW_URL = "lOU";
	public final static String DETAIL_TEXT = "dT";
	public final static String ACTORS = "a";
	public final static String WE_TIVI_COUNT = "wC";
	public final static String FORMAT_COUNT = "fC";
	public final static String COMMENTS = "c";
	public final static String PICTURE_URL = "pU";
	
	/**
	 * A whole sentence of text rather than a short key.
	 */
	public final static String MSG_CONNECTION_ERROR = "Es ist ein Verbindungsfehler aufgetreten";
	
	public final static String ERROR_MSG = "eM";
	public final static String IS_ERROR = "iE";
	
	public final static String COUNT = "c";
	
	public final static String BROADCASTS = "b";
	public final static String OUR_SCORE = "oS";
	public final static String RUNNING_NOW = "rN";
	public final static String ONLINE = "o";
	public final static String COUNT_WATCHING = "cW";
	public final static String LAST_STATION_UPDATE = "lSU";
	public final static String LAST_ISSUE_UPDATE = "lIU";	
	public final static String DAYS = "d";
	public final static String DAY_FORMATTED = "dF";
	public final static String START_DATE_TIME = "sD";
	public final static String USER_COMMENT = "uC";
	public final static String SORT = "s";
	public final static String NATURE = "n";
	public final static String BROADCAST_ID = "bID";
	/**
	 * Also shared: DAYS and DURATION are both "d", and NATURE, NEWS and NOTIFICATIONS all use "n".
	 */
	public final static String NEWS = "n";
	public final static String USER_STATIONS = "uS";
	public final static String BROADCAST_TITLE = "bT";
	
	public final static String SEARCH_STRING = "s";
	public final static String SEARCH_COUNT = "sC";
	public final static String FORMAT_SEARCH_NAME = "fSN";
	public final static String ALL_SERIES = "aS";
	public final static String ISSUE_NUMBER = "iN";
	public final static String NOTIFICATIONS = "n";
	public final static String NOTIFICATION_TEXT = "nT";
	public final static String HAS_DETAIL = "hD";
	
	
	// Extracts the millisecond timestamp between the 6-character prefix and the 7-character suffix
	public final static Date parseApiDate(String s) {
	
		// The middle is read as milliseconds since the epoch. For a 26-character input it parses
		// characters 6 to 18, which is 13 characters. An input shorter than 13 characters makes
		// substring throw, and a non-numeric middle makes Long.valueOf throw
		// NumberFormatException.
		Date d = new Date(Long.valueOf(s.substring(6, s.length() - 7)));
			
		return d;
	}
	
	public final static String getApiDate(Date d) {
		
		// Gives a two-digit day and month and a four-digit year joined by dots, then a 24-hour
		// time joined by colons, in the default time zone. The result has spaces and dots at the
		// positions parseApiDate slices, so passing it to parseApiDate throws rather than
		// round-tripping.
		return DateFormat.format("dd.MM.yyyy kk:mm:ss", d).toString();
	}
}
