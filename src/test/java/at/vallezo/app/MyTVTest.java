/*
 * Walks the MeinTV page from its empty state to a filled list and the Top 10 view. A highlight and
 * a film are saved from their detail pages with the MeinTV button. The saved film's row carries a
 * reminder checkbox that adds or drops both the reminder row and an alarm five minutes before its
 * start. The type button then switches between the MeinTV list and today's Top 10, which must
 * count the saved highlight.
 */
package at.vallezo.app;

import static at.vallezo.app.AppHarness.text;
import static at.vallezo.app.DetailTest.reminderRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.adapter.MyTVAdapter;
import at.vallezo.app.adapter.TopAdapter;
import at.vallezo.app.datahelper.BroadcastItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTVTest {

	@Test
	public void meinTVListsSavedWithReminderBoxesAndTogglesTop10() {
		ValleZoMain main = AppHarness.startHome();
		main.main.findViewById(R.id.MainMenuMeinTV).performClick();
		View page = main.mainContainer.getCurrentView();
		// With nothing saved, the text container is shown and the list is hidden.
		AppHarness.waitFor("empty MeinTV text", () -> page.findViewById(R.id.TextContainer).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.List).getVisibility());

		// save today's first highlight (for the Top 10) and the last showing of a film (for its reminder)
		main.main.findViewById(R.id.MainMenuHome).performClick();
		// openDetail returns the title of highlight 0, which is looked up again in the Top 10
		// later.
		String highlight = GuidePages.openDetail(main, 0);
		main.mainContainer.getCurrentView().findViewById(R.id.MeinTVButton).performClick();
		AppHarness.waitFor("added", () -> "Hinzugefügt".equals(ShadowToast.getTextOfLatestToast()));
		BroadcastItem film = DetailTest.searchAndOpen(main, "Alpenexpress", -1);
		main.mainContainer.getCurrentView().findViewById(R.id.MeinTVButton).performClick();
		// Saving the film also sets a reminder, so the wait is on its id appearing in the reminder
		// rows.
		AppHarness.waitFor("reminder", () -> reminderRows(main).contains(film.id));

		main.main.findViewById(R.id.MainMenuMeinTV).performClick();
		ListView list = (ListView) page.findViewById(R.id.List);
		AppHarness.waitFor("MeinTV list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() instanceof MyTVAdapter);
		assertEquals("MeinTV", text(page, R.id.Type));
		// The film is expected in the last row of the MeinTV list.
		int row = list.getAdapter().getCount() - 1;
		assertEquals(film.id, ((BroadcastItem) list.getAdapter().getItem(row)).id);
		// getView with no convertView builds a fresh row, which can be inspected whether or not it
		// is on screen.
		View filmRow = list.getAdapter().getView(row, null, list);
		assertEquals("Mord im Alpenexpress", ((TextView) filmRow.findViewById(R.id.TopLine)).getText().toString());
		CheckBox box = (CheckBox) filmRow.findViewById(R.id.CheckBox);
		assertTrue(box.isChecked());

		// uncheck drops the reminder and its alarm, check sets both again
		ShadowAlarmManager alarms = shadowOf(main.alarmManager);
		box.performClick();
		assertFalse(reminderRows(main).contains(film.id));
		// The alarm fires five minutes before the start: 5 * 60000 ms, so a 20:15 start gives a
		// 20:10 trigger.
		assertTrue(alarms.getScheduledAlarms().stream().noneMatch(a -> a.triggerAtTime == film.startDate.getTime() - 5 * 60000));
		box.performClick();
		assertTrue(reminderRows(main).contains(film.id));
		// Exactly one match: checking again must not leave a second alarm for the same showing.
		assertEquals(1, alarms.getScheduledAlarms().stream().filter(a -> a.triggerAtTime == film.startDate.getTime() - 5 * 60000).count());
		// the row shown again (scrolled away and back) keeps the box as set
		box.performClick();
		// Passing filmRow back as convertView mimics a recycled row, whose box must follow the
		// saved reminder and not the old view's state.
		assertFalse(((CheckBox) list.getAdapter().getView(row, filmRow, list).findViewById(R.id.CheckBox)).isChecked());
		assertFalse(reminderRows(main).contains(film.id));
		// Checks the box again so the reminder is in place for the rest of the test.
		box.performClick();

		// Top 10 of today holds the saved highlight; the button toggles back
		page.findViewById(R.id.Button).performClick();
		AppHarness.waitFor("Top 10", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() instanceof TopAdapter);
		assertEquals("Top 10 von Heute", text(page, R.id.Type));
		assertEquals("MeinTV", text(page, R.id.Button));
		// indexOf gives -1 when the title is missing, which the next assert rejects.
		int top = GuidePages.rows(list, R.id.TopLine).indexOf(highlight);
		assertTrue(top >= 0);
		// The saved highlight must be counted at least once.
		assertTrue(Integer.parseInt(GuidePages.rows(list, R.id.ViewerCount).get(top)) >= 1);
		page.findViewById(R.id.Button).performClick();
		AppHarness.waitFor("MeinTV again", () -> list.getAdapter() instanceof MyTVAdapter);
		assertEquals("MeinTV", text(page, R.id.Type));
	}
}
