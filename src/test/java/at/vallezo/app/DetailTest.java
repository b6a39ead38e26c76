/*
 * Tests the broadcast detail page opened from a search. It checks the page's texts, picture and ad
 * slot, the list of other dates, the MeinTV add/remove button and the reminders it stores, the
 * jump to the Top 10, and back navigation. searchAndOpen, waitForDetail, otherDates and
 * reminderRows are static and package-visible so other tests can reuse them. waitForDetail
 * recognises a page by day, time and station because the same title runs on several dates.
 * reminderRows reads the notifications table directly.
 */
package at.vallezo.app;

import static at.vallezo.app.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.StationDataHelper;

import com.github.droidfu.widgets.WebImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Test
	public void detailShowsBroadcastOtherDatesMeinTVAndTop10() {
		ValleZoMain main = AppHarness.startHome();
		// index 1: at most one showing runs now, so this one is still to come
		BroadcastItem first = searchAndOpen(main, "Alpenexpress", 1);
		View page = main.mainContainer.getCurrentView();
		assertEquals("Mord im Alpenexpress", text(page, R.id.Title));
		assertEquals("Ein Fall für Inspektor Gruber", text(page, R.id.SubText));
		assertEquals("FILM", text(page, R.id.Type));
		assertTrue(text(page, R.id.Text).startsWith("Im Nachtzug nach Innsbruck"));
		WebView info = (WebView) page.findViewById(R.id.Info);
		assertEquals(View.VISIBLE, info.getVisibility());
		// The credits HTML is checked through the data most recently loaded into the WebView.
		assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("<b>Regie:</b> Franz Egger"));
		WebImageView image = (WebImageView) page.findViewById(R.id.Image);
		AppHarness.waitFor("picture", () -> image.getDrawable() != null);
		// The ad view is hidden once its request returns no ad.
		AppHarness.waitFor("ad hidden on no fill", () -> page.findViewById(R.id.publisherAdView).getVisibility() == View.GONE);

		ListView dates = (ListView) page.findViewById(R.id.DetailScroll);
		// the header (title area) is a row too: a tap on it opens nothing
		dates.performItemClick(dates.getChildAt(0), 0, 0);
		// The tap on the header leaves the same broadcast on the page.
		waitForDetail(main, first);
		List<BroadcastItem> other = otherDates(dates);
		assertEquals(View.VISIBLE, page.findViewById(R.id.More).getVisibility());
		assertTrue(other.size() > 2);
		for (int i = 0; i < other.size(); i++) {
			// Position i + 1 skips the header, so drawn row i belongs to otherDates item i.
			View row = dates.getAdapter().getView(i + 1, null, dates);
			assertEquals("Mord im Alpenexpress", ((TextView) row.findViewById(R.id.TopLine)).getText().toString());
			assertEquals(DateFormat.format("dd.MM.", other.get(i).startDate).toString(), ((TextView) row.findViewById(R.id.Date)).getText().toString());
			// The list of other dates never includes the broadcast being shown.
			assertNotEquals(first.id, other.get(i).id);
		}

		// add: the button turns to remove, the count rises, the service's reminder is stored
		TextView meinTV = (TextView) page.findViewById(R.id.MeinTVButton), weTivi = (TextView) page.findViewById(R.id.WeTvButton);
		// The WeTivi button shows a number, which is read so the test can check that it rises and
		// falls by one.
		int count = Integer.parseInt(weTivi.getText().toString());
		meinTV.performClick();
		assertEquals("Von MeinTV entfernen", meinTV.getText().toString());
		assertEquals(String.valueOf(count + 1), weTivi.getText().toString());
		AppHarness.waitFor("added", () -> "Hinzugefügt".equals(ShadowToast.getTextOfLatestToast()));
		// One row means exactly one reminder was stored, and it is for this broadcast.
		assertEquals(List.of(first.id), reminderRows(main));
		meinTV.performClick();
		assertEquals("Zu MeinTV hinzufügen", meinTV.getText().toString());
		assertEquals(String.valueOf(count), weTivi.getText().toString());
		AppHarness.waitFor("removed", () -> "Entfernt".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), reminderRows(main));

		// WeTivi opens the Top 10, back returns to the detail
		weTivi.performClick();
		// The Top 10 is shown as the MEINTV page.
		assertEquals(ValleZoMain.MEINTV, main.pageManager.getCurrentPage());
		assertEquals("Top 10 von Heute", text(main.mainContainer.getCurrentView(), R.id.Type));
		back(main);
		waitForDetail(main, first);

		// another date opens that one; back walks back to the first, then to the search
		BroadcastItem second = other.get(1);
		// Position 2 is one past the header and so shows other.get(1).
		dates.performItemClick(dates.getAdapter().getView(2, null, dates), 2, 2);
		waitForDetail(main, second);
		// Back walks the detail history: from the second broadcast to the first, then to the
		// search page.
		back(main);
		waitForDetail(main, first);
		back(main);
		assertEquals(ValleZoMain.SUCHE, main.pageManager.getCurrentPage());
	}

	@Test
	public void seriesAsksForThisEpisodeOrAll() {
		ValleZoMain main = AppHarness.startHome();
		// This is a series, so the MeinTV button asks whether it should apply to this episode or
		// to all of them.
		BroadcastItem episode = searchAndOpen(main, "Bergwacht", 1);
		View page = main.mainContainer.getCurrentView();
		TextView meinTV = (TextView) page.findViewById(R.id.MeinTVButton);
		// The expected reminders are this episode followed by each other date that starts after
		// it, matching the start order that reminderRows returns.
		List<Long> later = new ArrayList<>(List.of(episode.id));
		for (BroadcastItem b : otherDates((ListView) page.findViewById(R.id.DetailScroll)))
			if (b.startDate.after(episode.startDate))
				later.add(b.id);
		assertTrue(later.size() > 2);

		meinTV.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((String) shadowOf(ask).getMessage()).endsWith("MeinTV hinzufügen?"));
		// The negative button cancels, so nothing is added.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("Zu MeinTV hinzufügen", meinTV.getText().toString());

		// all episodes: a reminder for this and every later episode
		meinTV.performClick();
		// The positive button adds every episode from this one onward.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor("added", () -> "Hinzugefügt".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(later, reminderRows(main));

		// remove only this episode: the later ones stay
		meinTV.performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((String) shadowOf(ask).getMessage()).endsWith("MeinTV entfernen?"));
		// The neutral button acts on this episode only.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHarness.waitFor("removed", () -> "Entfernt".equals(ShadowToast.getTextOfLatestToast()));
		// subList(1, …) drops the first element, which is this episode.
		assertEquals(later.subList(1, later.size()), reminderRows(main));
	}

	/** Searches query from the current page's top bar and opens match index (negative: from the end). */
	static BroadcastItem searchAndOpen(ValleZoMain main, String query, int index) {
		// Every page's top bar has the search button; after the tap, the flipper shows the search
		// page.
		main.mainContainer.getCurrentView().findViewById(R.id.MainTopBarSearch).performClick();
		View search = main.mainContainer.getCurrentView();
		((TextView) search.findViewById(R.id.SearchField)).setText(query);
		search.findViewById(R.id.SearchButton).performClick();
		// Passing null as the old adapter means any non-empty adapter counts as loaded.
		ListView l = GuidePages.reloaded(main, null);
		// A negative index counts from the end, so -1 with 5 matches gives position 4.
		int i = index < 0 ? l.getAdapter().getCount() + index : index;
		BroadcastItem b = (BroadcastItem) l.getAdapter().getItem(i);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		waitForDetail(main, b);
		return b;
	}

	/** Waits until the detail page shows this broadcast (day, time, station). */
	static void waitForDetail(ValleZoMain main, BroadcastItem b) {
		// The expected texts are built as the page shows them. A start at 9:05 gives "09:05",
		// which is compared with TimeHour + ":" + TimeMinutes.
		String day = DateFormat.format("EEEE, dd.MM.", b.startDate).toString();
		String time = String.format("%02d:%02d", b.startDate.getHours(), b.startDate.getMinutes());
		String station = StationDataHelper.getInstance().getStationName(b.stationID);
		AppHarness.waitFor("detail " + b.id, () -> {
			View p = main.mainContainer.getCurrentView();
			// A visible DetailScroll shows that loading has finished.
			return main.pageManager.getCurrentPage() == ValleZoMain.DETAIL && p.findViewById(R.id.DetailScroll).getVisibility() == View.VISIBLE
					&& text(p, R.id.Date).equals(day) && (text(p, R.id.TimeHour) + ":" + text(p, R.id.TimeMinutes)).equals(time)
					&& text(p, R.id.Station).equals(station);
		});
	}

	static List<BroadcastItem> otherDates(ListView dates) {
		// The dates list has a header row, so its adapter is a HeaderViewListAdapter and the items
		// start after the headers.
		HeaderViewListAdapter a = (HeaderViewListAdapter) dates.getAdapter();
		assertNotNull(a);
		List<BroadcastItem> out = new ArrayList<>();
		for (int i = a.getHeadersCount(); i < a.getCount(); i++)
			out.add((BroadcastItem) a.getItem(i));
		return out;
	}

	/** The broadcasts with a stored reminder, in start order. */
	static List<Long> reminderRows(ValleZoMain main) {
		List<Long> out = new ArrayList<>();
		// bID is the broadcast id, and sorting by sD puts the rows in start order.
		Cursor c = main.sql.getReadableDatabase().rawQuery("SELECT bID FROM notifications ORDER BY sD", null);
		while (c.moveToNext())
			out.add(c.getLong(0));
		c.close();
		return out;
	}

	static void back(ValleZoMain main) {
		// Unlike GuidePages.back, this only sends the key and does not idle the looper afterwards.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
