/*
 * Puts two Alpenexpress broadcasts into MeinTV from their detail page and then drives the alarm
 * manager's shadow. Firing the earlier alarm must post a notification with the station, the title
 * and the formatted start, and must remove that reminder's row. Tapping the notification must
 * start Loading. The lead time is then set to 15 minutes in the settings and every alarm is
 * drained to mimic a reboot. A BOOT_COMPLETED broadcast must then re-arm only the reminder that is
 * still stored, using the new lead time.
 */
package at.vallezo.app;

import static at.vallezo.app.DetailTest.reminderRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;

import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.StationDataHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void savedBroadcastRemindsBeforeStartAndSurvivesReboot() throws Exception {
		ValleZoMain main = AppHarness.startHome();
		// The two calls open different results of the same search, so two separate broadcasts are
		// saved; the wait below counts two reminder rows.
		BroadcastItem first = DetailTest.searchAndOpen(main, "Alpenexpress", -2);
		main.mainContainer.getCurrentView().findViewById(R.id.MeinTVButton).performClick();
		BroadcastItem last = DetailTest.searchAndOpen(main, "Alpenexpress", -1);
		main.mainContainer.getCurrentView().findViewById(R.id.MeinTVButton).performClick();
		AppHarness.waitFor("both reminders", () -> reminderRows(main).size() == 2);

		// the alarm at start minus 5 minutes fires: the notification shows title and time, its row goes
		ShadowAlarmManager alarms = shadowOf(main.alarmManager);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// getNextScheduledAlarm removes the alarm it returns, and it returns the earliest one.
		// That is the first broadcast's alarm, 5 minutes (300000 ms) ahead of its start by
		// default.
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(first.startDate.getTime() - 5 * 60000, alarm.triggerAtTime);
		// Sending the alarm's PendingIntent does what the system would do at trigger time, and
		// idling the main looper lets the receiver run before the checks.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(StationDataHelper.getInstance().getStationName(first.stationID) + " - Mord im Alpenexpress",
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(DateFormat.format("EEEE, dd.MM.yyyy kk:mm", first.startDate).toString(),
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After firing, the fired reminder is deleted from storage, so only the later broadcast's
		// row is left.
		assertEquals(List.of(last.id), reminderRows(main));

		// tapping it opens the app
		shown.get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Loading.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// lead time 15 minutes in the settings, then a reboot: the stored reminder is armed again with it
		main.mainContainer.getCurrentView().findViewById(R.id.MainTopBarSettings).performClick();
		main.mainContainer.getCurrentView().findViewById(R.id.MeinTVButton).performClick();
		AlertDialog leadTimes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the lead-time dialog is 15 minutes; SettingsTest shows that item 3 is 30
		// minutes and that the default is 5.
		shadowOf(leadTimes).clickOnItem(2);
		// Each call removes one alarm, so this loop empties the shadow's queue the way a reboot
		// would.
		while (alarms.getNextScheduledAlarm() != null)
			; // the reboot loses every alarm
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		alarm = alarms.getNextScheduledAlarm();
		assertEquals(last.startDate.getTime() - 15 * 60000, alarm.triggerAtTime);
		// The alarm's intent identifies its broadcast through the "id" query parameter of its data
		// Uri.
		assertEquals(String.valueOf(last.id), shadowOf(alarm.operation).getSavedIntent().getData().getQueryParameter("id"));
		// Exactly one alarm is armed, because the fired reminder no longer exists when the boot
		// receiver re-arms the stored ones.
		assertEquals(null, alarms.getNextScheduledAlarm());
	}
}
