/*
 * Handles two broadcasts about MeinTV reminders stored in the notifications table. On the NOTIFY
 * action it looks up the reminder by the id in the intent's URI, posts a notification and deletes
 * the row. After boot it schedules one alarm per stored row, each of which fires that same NOTIFY
 * action. The database is closed at the end of either branch.
 */
package at.vallezo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {	
		SQLHelper sql = new SQLHelper(context);
		SQLiteDatabase db = sql.getReadableDatabase();
		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		if(intent.getAction().equals("at.vallezo.action.NOTIFY")) {
			Cursor c = db.query("notifications", null, "bID = ?", new String[] { String.valueOf(intent.getData().getQueryParameter("id")) }, null, null, null);
			
			if(c != null && c.moveToFirst()) {		
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			    Notification note = new NotificationCompat.Builder(context)
			    	.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Loading.class),0))    	
			    	.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
			    	.setAutoCancel(true)		    
			    	.setSmallIcon(R.drawable.icon)
			    	.setContentTitle(c.getString(c.getColumnIndex("bT")))
			    	.setContentText(DateFormat.format("EEEE, dd.MM.yyyy kk:mm", sql.parseSQLDate(c.getString(c.getColumnIndex("sD")))))
			    	.build();
			    
				// Using bID as the notification ID means a second reminder for the same broadcast
				// replaces the first.
				nm.notify((int) c.getLong(c.getColumnIndex("bID")), note);
				
				// Deleting the row makes each reminder fire once and keeps it from being
				// rescheduled after the next boot.
				db.delete("notifications", "bID = '" + c.getLong(c.getColumnIndex("bID")) + "'", null);					
			}
			if(c != null)
				c.close();
		} else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			// alarms are lost on reboot, so schedule all stored reminders again
			Cursor c = db.query("notifications", null, null, null, null, null, null);
			
			if(c != null && c.moveToFirst()) {
				do {
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	
					// The alarm fires the reminder lead time before the start: 5 minutes (300000
					// ms) unless MeinTVReminderTime is stored, so a 20:15 start gives 20:10. bID
					// serves as the request code and is part of the data URI, which keeps one
					// distinct pending intent per broadcast.
					am.set(
							AlarmManager.RTC_WAKEUP,
							sql.parseSQLDate(c.getString(c.getColumnIndex("sD"))).getTime() - preferences.getLong("MeinTVReminderTime", 5 * 60 * 1000),
							PendingIntent.getBroadcast(
									context, 
									(int) c.getLong(c.getColumnIndex("bID")), 
									new Intent(
											"at.vallezo.action.NOTIFY", 
											Uri.parse("notify://?id=" + c.getLong(c.getColumnIndex("bID"))),
											context,
											NotificationAlarmReceiver.class),
									0							
							)
					);            
				} while (c.moveToNext());
			}
			if(c != null)
				c.close();
		}
		db.close();
	}
}
