/*
 * Opens the app's local SQLite database and creates its five cache tables. onUpgrade only reruns
 * the same CREATE TABLE IF NOT EXISTS statements, so tables that already exist keep their old
 * columns. The two date helpers convert between Date and the text stored in date columns.
 */
package at.vallezo.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLHelper extends SQLiteOpenHelper {
	public static final String ISSUES = "issues";
	public static final String STATIONS = "stations";
	public static final String BITMAPS = "bitmaps";
	public static final String NEWS = "news";
	public static final String NOTIFICATIONS = "notifications";

	SQLHelper(Context context) {
		// This is version 1; a higher number would send an existing database through onUpgrade.
		super(context, "vallezo", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ISSUES + " ('iN' INT, 'pU' VARCHAR(200));");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + STATIONS + " ('sID' INT, 'sSN' VARCHAR(10), 'lU' VARCHAR(200), 'lBWU' VARCHAR(200), 'lOU' VARCHAR(200), 'se' INT2, 's' INT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + BITMAPS + " ('url' VARCHAR(200), 'domain' VARCHAR(100), 'name' VARCHAR(100), 'alias' VARCHAR(100), 'expire_date' TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + NEWS + " ('id' INT, 'iN' INT, 'pU' VARCHAR(200), 'h' VARCHAR(200), 'sH1' VARCHAR(200), 'sH2' VARCHAR(200), 't' TEXT, 's' INT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS + " ('bID' INT, 'bT' VARCHAR(200), 'sD' TEXT);");
	}

	public String getSQLDate(Date date) {
		// Milliseconds are always written as .000, so the sub-second part of a date is dropped
		// when it is stored.
		return DateFormat.format("yyyy-MM-dd kk:mm:ss.000", date).toString();
	}

	/**
	 * Reads the layout that getSQLDate writes; text in any other layout is logged and yields null.
	 */
	public Date parseSQLDate(String date) {
		SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date result;
		try {
			result = dfm.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
