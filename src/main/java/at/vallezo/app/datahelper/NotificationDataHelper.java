package at.vallezo.app.datahelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import at.vallezo.app.NotificationAlarmReceiver;
import at.vallezo.app.ValleZoMain;

import java.util.Date;

/**
 * Reminders: one row per broadcast in the notifications table and, while the MeinTV reminder
 * switch is on, an alarm at start minus the lead time, built like NotificationAlarmReceiver's
 * boot branch builds it.
 */
public class NotificationDataHelper {
	private static NotificationDataHelper instance = new NotificationDataHelper();
	private ValleZoMain context;
	
	public static NotificationDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
	}
	
	public void scheduleNotification(long bID, String title, Date start){
		SQLiteDatabase db = context.sql.getWritableDatabase();
		
		// One row per broadcast: an earlier row of the same bID is replaced.
		db.delete("notifications", "bID = ?", new String[] { String.valueOf(bID) });
		
		ContentValues cv = new ContentValues();
		cv.put("bID", bID);
		cv.put("bT", title);
		cv.put("sD", context.sql.getSQLDate(start));
		db.insert("notifications", null, cv);
		
		if(SettingsDataHelper.getInstance().getMeinTV())
			setAlarm(bID, start);
	}
	
	public void deleteNotification(long bID){
		SQLiteDatabase db = context.sql.getWritableDatabase();
		db.delete("notifications", "bID = ?", new String[] { String.valueOf(bID) });
		
		context.alarmManager.cancel(getPendingIntent(bID));
	}
	
	/**
	 * Arms every stored reminder again with the current lead time, or cancels their alarms while
	 * the MeinTV reminder switch is off.
	 */
	public void refreshNotifications(){
		SQLiteDatabase db = context.sql.getReadableDatabase();
		Cursor c = db.query("notifications", null, null, null, null, null, null);
		
		if(c != null && c.moveToFirst()) {
			do {
				long bID = c.getLong(c.getColumnIndex("bID"));
				if(SettingsDataHelper.getInstance().getMeinTV())
					setAlarm(bID, context.sql.parseSQLDate(c.getString(c.getColumnIndex("sD"))));
				else
					context.alarmManager.cancel(getPendingIntent(bID));
			} while (c.moveToNext());
		}
		if(c != null)
			c.close();
	}
	
	private void setAlarm(long bID, Date start){
		context.alarmManager.set(
				AlarmManager.RTC_WAKEUP,
				start.getTime() - SettingsDataHelper.getInstance().getMeinTVTime(),
				getPendingIntent(bID));
	}
	
	private PendingIntent getPendingIntent(long bID){
		return PendingIntent.getBroadcast(
				context,
				(int) bID,
				new Intent(
						"at.vallezo.action.NOTIFY",
						Uri.parse("notify://?id=" + bID),
						context,
						NotificationAlarmReceiver.class),
				0);
	}
}
