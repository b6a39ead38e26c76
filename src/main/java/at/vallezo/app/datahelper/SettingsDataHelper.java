package at.vallezo.app.datahelper;

import android.content.SharedPreferences;

import at.vallezo.app.ValleZoMain;

/**
 * Settings kept in ValleZoMain.preferences. The reminder lead time is stored as a long under
 * "MeinTVReminderTime", the key NotificationAlarmReceiver reads after a reboot.
 */
public class SettingsDataHelper {
	private static SettingsDataHelper instance = new SettingsDataHelper();
	private ValleZoMain context;
	
	public static SettingsDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
	}
	
	/**
	 * 0 until chosen (the overview then asks), -1 for stations, 1 for columns.
	 */
	public int getOverview(){
		return context.preferences.getInt("Overview", 0);
	}
	
	public void setOverview(int overview){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putInt("Overview", overview);
		editor.commit();
	}
	
	public boolean getWeTivi(){
		return context.preferences.getBoolean("WeTivi", true);
	}
	
	public void setWeTivi(boolean weTivi){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putBoolean("WeTivi", weTivi);
		editor.commit();
	}
	
	public boolean getMeinTV(){
		return context.preferences.getBoolean("MeinTVReminder", true);
	}
	
	/**
	 * Stored reminders are armed again (switch on) or their alarms cancelled (switch off).
	 */
	public void setMeinTV(boolean meinTV){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putBoolean("MeinTVReminder", meinTV);
		editor.commit();
		NotificationDataHelper.getInstance().refreshNotifications();
	}
	
	/**
	 * Lead time of a reminder in milliseconds, 5 minutes by default.
	 */
	public long getMeinTVTime(){
		return context.preferences.getLong("MeinTVReminderTime", 5 * 60 * 1000);
	}
	
	public void setMeinTVTime(long time){
		SharedPreferences.Editor editor = context.preferences.edit();
		editor.putLong("MeinTVReminderTime", time);
		editor.commit();
	}
}
