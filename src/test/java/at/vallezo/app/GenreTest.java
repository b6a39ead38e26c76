/*
 * Tests the genre pages reached through the Mehr menu: the overview with its per-category counts,
 * the list each category opens, the Blockbuster and Neue Folgen toggles, and cancelling loads with
 * back. genres and open wrap the navigation. open taps a view, waits for a new adapter of the
 * named type, and asserts that the count from the label equals both the Amount text and the
 * adapter's row count. clearOfTheMinute keeps counts and lists within the same minute so the two
 * agree.
 */
package at.vallezo.app;

import static at.vallezo.app.GuidePages.list;
import static at.vallezo.app.GuidePages.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GenreTest {
	/**
	 * Reads a view's text on the page the flipper currently shows.
	 */
	private static String text(ValleZoMain main, int id) {
		return AppHarness.text(main.mainContainer.getCurrentView(), id);
	}

	/** Mehr -> the genre overview with its counts loaded. */
	private static ValleZoMain genres() {
		ValleZoMain main = AppHarness.startHome();
		clearOfTheMinute();
		main.main.findViewById(R.id.MainMenuMehr).performClick();
		waitForCounts(main);
		return main;
	}

	/**
	 * Counts and lists hold what has not ended yet, which changes at full minutes: start the counts
	 * clear of the minute's turn, so the lists (loaded seconds later) match them.
	 */
	private static void clearOfTheMinute() {
		// This is the start of the next full minute. At 12:00:50 the turn is at 12:01:00, only 10
		// s away, which is under 15 s, so the test waits for the turn.
		long turn = (System.currentTimeMillis() / 60000 + 1) * 60000;
		if (turn - System.currentTimeMillis() < 15000)
			AppHarness.waitFor("the next minute", () -> System.currentTimeMillis() >= turn);
	}

	private static void waitForCounts(ValleZoMain main) {
		// A count in digits shows the counts have loaded; a cancelled count shows "SHOWS (-)"
		// instead.
		AppHarness.waitFor("counts", () -> main.pageManager.getCurrentPage() == ValleZoMain.GENRES && text(main, R.id.ShowsText).matches("SHOWS \\(\\d+\\)"));
	}

	/** Taps a category (or the toggle) and waits until the list shows that type with its count. */
	private static List<String> open(ValleZoMain main, int id, String type, String count) {
		// When a genre list is already shown, its adapter is remembered so the wait requires a new
		// one. From the overview, any adapter counts.
		ListAdapter old = main.pageManager.getCurrentPage() == ValleZoMain.GENRE ? list(main).getAdapter() : null;
		main.mainContainer.getCurrentView().findViewById(id).performClick();
		AppHarness.waitFor(type, () -> main.pageManager.getCurrentPage() == ValleZoMain.GENRE && list(main).getAdapter() != null
				&& list(main).getAdapter() != old && text(main, R.id.Type).equals(type));
		// Amount shows the count in brackets, for example "(3)".
		assertEquals("(" + count + ")", text(main, R.id.Amount));
		assertEquals(Integer.parseInt(count), list(main).getAdapter().getCount());
		return rows(list(main), R.id.TopLine);
	}

	private static String count(String label) {
		// Keeps only the digits, so "SHOWS (7)" gives "7".
		return label.replaceAll("\\D", "");
	}

	@Test
	public void countsCategoryListAndDetail() throws Exception {
		ValleZoMain main = genres();
		String dokus = count(text(main, R.id.DokusText));
		assertTrue(Integer.parseInt(dokus) > 0);

		List<String> titles = open(main, R.id.Dokus, "DOKUS", dokus);
		// The documentary list has no toggle button.
		assertEquals(View.GONE, main.mainContainer.getCurrentView().findViewById(R.id.Button).getVisibility());
		assertTrue(Arrays.asList("Wildes Österreich", "Universum der Ozeane", "Geschichte erleben").containsAll(titles));
		// Every row's Format reads DOKU.
		assertEquals(Collections.nCopies(titles.size(), "DOKU"), rows(list(main), R.id.Format));

		// openDetail returns the detail's title, which must match the first row.
		assertEquals(titles.get(0), GuidePages.openDetail(main, 0));
		GuidePages.back(main);
		assertEquals(ValleZoMain.GENRE, main.pageManager.getCurrentPage());
		// After back, the list has the same rows in the same order.
		assertEquals(titles, rows(list(main), R.id.TopLine));
	}

	@Test
	public void filmeBlockbusterAndSerienNeueFolgenToggle() throws Exception {
		ValleZoMain main = genres();
		// blockbuster and neu are passed whole as the count for open, which parses them as
		// numbers, so these labels hold digits only.
		String filme = count(text(main, R.id.FilmeText)), blockbuster = text(main, R.id.BlockbusterText);
		String serien = count(text(main, R.id.SerienText)), neu = text(main, R.id.NeueFolgenText);

		List<String> films = open(main, R.id.Filme, "FILME", filme);
		assertEquals("Blockbuster", text(main, R.id.Button));
		// The toggle is the same R.id.Button, and its label switches between Blockbuster and Alle
		// Filme.
		List<String> bb = open(main, R.id.Button, "BLOCKBUSTER", blockbuster);
		assertEquals(new HashSet<>(Arrays.asList("Sturm über Kap Horn", "Die Nacht der Falken", "Sternenstaub")), new HashSet<>(bb));
		// The blockbusters are a strict subset of the films.
		assertTrue(films.containsAll(bb) && films.size() > bb.size());
		assertEquals("Alle Filme", text(main, R.id.Button));
		// Toggling back restores the same list in the same order.
		assertEquals(films, open(main, R.id.Button, "FILME", filme));

		// This returns to the overview before Serien is opened.
		GuidePages.back(main);
		List<String> series = open(main, R.id.Serien, "SERIEN", serien);
		assertEquals("Neue Folgen", text(main, R.id.Button));
		List<String> fresh = open(main, R.id.Button, "NEUE FOLGEN", neu);
		assertEquals(new HashSet<>(Arrays.asList("Die Bergwacht", "Praxis Dr. Lind")), new HashSet<>(fresh));
		assertTrue(series.containsAll(fresh) && series.contains("Hafenkante 7"));
		assertEquals("Alle Serien", text(main, R.id.Button));
		assertEquals(series, open(main, R.id.Button, "SERIEN", serien));
	}

	private static void aWhile() {
		// Runs the looper for half a second, which gives a load that was not stopped time to
		// deliver.
		long end = System.currentTimeMillis() + 500;
		AppHarness.waitFor("a while", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void backOnTheLoadingDialogStopsTheLoad() {
		ValleZoMain main = genres();
		main.mainContainer.getCurrentView().findViewById(R.id.Dokus).performClick();
		// This is the loading dialog shown by the tap; back on it cancels the load.
		Dialog listing = ShadowDialog.getLatestDialog();
		listing.onBackPressed();
		assertFalse(listing.isShowing());
		aWhile();
		// The cancelled load never set an adapter.
		assertNull(list(main).getAdapter());

		// the menu starts the counts again
		main.main.findViewById(R.id.MainMenuMehr).performClick();
		Dialog counting = ShadowDialog.getLatestDialog();
		counting.onBackPressed();
		assertFalse(counting.isShowing());
		aWhile();
		// The cancelled count leaves a dash in place of the number.
		assertEquals("SHOWS (-)", text(main, R.id.ShowsText));
	}

	@Test
	public void aCategoryTappedAfterACancelledCountLoad() {
		ValleZoMain main = AppHarness.startHome();
		// hold the queue that the loads run from, so the count load is surely cancelled before it runs
		CountDownLatch hold = new CountDownLatch(1);
		// The task blocks until countDown, and tasks queued behind it wait until then.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		main.main.findViewById(R.id.MainMenuMehr).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		// Runs the cancellation on the main looper before the queue is released.
		shadowOf(Looper.getMainLooper()).idle();
		hold.countDown();
		// Tapping Filme after the cancelled count brings up the connection-error alert and an
		// empty list.
		main.mainContainer.getCurrentView().findViewById(R.id.Filme).performClick();
		assertEquals("Es ist ein Verbindungsfehler aufgetreten", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, list(main).getAdapter().getCount());

		// back on the overview the counts load again, and FILME then lists its films
		clearOfTheMinute();
		GuidePages.back(main);
		waitForCounts(main);
		// Now FILME lists films, and its count matches the label.
		assertFalse(open(main, R.id.Filme, "FILME", count(text(main, R.id.FilmeText))).isEmpty());
	}
}
