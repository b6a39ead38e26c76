/*
 * Opens the first highlight's detail and picks the last of its other dates, which loads that later
 * broadcast into the same detail view, and adds it to MeinTV. The same detail view and the alarm
 * manager's shadow are then used across the pages that follow. The settings page is reached from
 * the detail's top bar, and Back returns to that detail to check the WeTivi switch. The Übersicht
 * menu then shows the effect of the overview mode.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import at.vallezo.app.datahelper.BroadcastItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Einstellungen from a broadcast's detail: WeTivi switch, MeinTV reminder switch and lead time (the
 * stored reminder is armed again), overview mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settings() {
		final ValleZoMain main = AppHarness.startHome();
		// a highlight's detail, then its last other date (days ahead) goes to MeinTV
		final ListView highlights = (ListView) main.main.findViewById(R.id.List);
		// The highlight rows appear some time after start, so the click waits until the list has
		// children.
		AppHarness.waitFor("highlights", () -> highlights.getChildCount() > 0);
		highlights.performItemClick(highlights.getChildAt(0), 0, 0);
		final View detail = main.mainContainer.getCurrentView();
		final ListView dates = (ListView) detail.findViewById(R.id.DetailScroll);
		// At least two rows are needed so that the last index points at a date other than the
		// first one.
		AppHarness.waitFor("other dates", () -> dates.isShown() && dates.getAdapter() != null && dates.getAdapter().getCount() > 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.WeTvButton).getVisibility());
		final int last = dates.getAdapter().getCount() - 1;
		final BroadcastItem later = (BroadcastItem) dates.getAdapter().getItem(last);
		// Scrolling to the last row and waiting until it is visible makes the last child view
		// belong to index last, so the click hits that row.
		dates.setSelection(last);
		AppHarness.waitFor("last date", () -> dates.getLastVisiblePosition() == last);
		dates.performItemClick(dates.getChildAt(dates.getChildCount() - 1), last, later.id);
		final String day = DateFormat.format("EEEE, dd.MM.", later.startDate).toString();
		// The detail is replaced in place; once its Date text shows the later broadcast's weekday
		// and day, the MeinTV button refers to that broadcast.
		AppHarness.waitFor("later detail", () -> AppHarness.text(detail, R.id.Date).equals(day));
		assertEquals("Zu MeinTV hinzufügen", AppHarness.text(detail, R.id.MeinTVButton));
		detail.findViewById(R.id.MeinTVButton).performClick();
		final ShadowAlarmManager alarms = shadowOf(main.alarmManager);
		AppHarness.waitFor("reminder", () -> alarms.getScheduledAlarms().size() == 1);
		// The default lead is 5 minutes, so the trigger is 5 × 60000 = 300000 ms before the later
		// broadcast's start.
		assertEquals(later.startDate.getTime() - 5 * 60000, alarms.getScheduledAlarms().get(0).triggerAtTime);

		detail.findViewById(R.id.MainTopBarSettings).performClick();
		assertEquals(ValleZoMain.SETTINGS, main.pageManager.getCurrentPage());
		View settings = main.mainContainer.getCurrentView();
		// This toggles the WeTivi switch off; the effect is checked on the detail page further
		// down.
		settings.findViewById(R.id.WeTiViCheckBox).performClick();

		// lead time 30 minutes: the stored reminder is armed again
		Button lead = (Button) settings.findViewById(R.id.MeinTVButton);
		assertEquals("5 Minuten davor", lead.getText().toString());
		lead.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("30 Minuten davor", lead.getText().toString());
		// Changing the lead time replaces the stored reminder's alarm instead of adding one, so
		// there is still exactly one, now 30 × 60000 = 1800000 ms before start.
		List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals(later.startDate.getTime() - 30 * 60000, armed.get(0).triggerAtTime);

		// reminders off cancel the alarm, on arm it again
		settings.findViewById(R.id.MeinTVCheckBox).performClick();
		// The first click turns reminders off and cancels the alarm; the second turns them on and
		// arms it again with the 30-minute lead that was kept.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		settings.findViewById(R.id.MeinTVCheckBox).performClick();
		assertEquals(later.startDate.getTime() - 30 * 60000, alarms.getScheduledAlarms().get(0).triggerAtTime);

		// overview mode: stations
		settings.findViewById(R.id.OverviewSenderRadioButton).performClick();

		// back on the detail, the WeTivi button is gone
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ValleZoMain.DETAIL, main.pageManager.getCurrentPage());
		assertEquals(View.GONE, detail.findViewById(R.id.WeTvButton).getVisibility());

		// the Übersicht shows the station list at once
		main.main.findViewById(R.id.MainMenuUebersicht).performClick();
		View overview = main.mainContainer.getCurrentView();
		// Child 1 of the overview container is the station list; with stations mode chosen it is
		// shown directly, with one row for each of the 6 stations.
		ListView stations = (ListView) ((ViewGroup) overview.findViewById(R.id.OverviewContainer)).getChildAt(1);
		assertTrue(stations.isShown());
		assertEquals(6, stations.getAdapter().getCount());
		assertTrue(!overview.findViewById(R.id.GesamtButton).isShown());
	}
}
