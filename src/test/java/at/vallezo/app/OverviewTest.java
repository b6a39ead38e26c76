/*
 * Covers the Übersicht page in two modes. After the first menu tap it offers Sender or Gesamt.
 * Gesamt builds a three-page PagedScrollView of station columns, two per page, driven by a time
 * gallery and the Datum dialog. The helpers group, column and first walk that view tree to read a
 * column's first programme. Sender shows a plain list of the six stations, and a row opens that
 * station's programme page.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.adapter.StationProgramAdapter;
import at.vallezo.app.datahelper.OverviewDataHelper;
import at.vallezo.app.datahelper.OverviewItem;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;
import at.vallezo.app.views.ColumnSpinner;
import at.vallezo.app.views.OverviewView;
import at.vallezo.app.views.PagedScrollView;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Übersicht from the bottom menu: the first visit asks Sender or Gesamt. Gesamt shows two station
 * columns a page for the chosen slot; Sender lists the stations.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

	/**
	 * Child 3 of the flipper is the Übersicht view. The date bar must stay hidden until Sender or
	 * Gesamt is chosen.
	 */
	private static OverviewView openOverview(ValleZoMain main) {
		main.main.findViewById(R.id.MainMenuUebersicht).performClick();
		final OverviewView ov = (OverviewView) main.mainContainer.getChildAt(3);
		AppHarness.waitFor("Sender or Gesamt", () -> ov.findViewById(R.id.GesamtButton).isShown());
		assertEquals(View.GONE, ov.findViewById(R.id.DateBar).getVisibility());
		return ov;
	}

	/** The two column places (0 left, 1 right) of page p. */
	private static ViewGroup group(PagedScrollView psv, int page) {
		// The scroll view's first child holds one view per page, with pages counted from 1. That
		// page's first child holds the two column places.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) psv.getChildAt(0)).getChildAt(page - 1)).getChildAt(0);
	}

	/** Column i (0 left, 1 right) of page p: the station logo, then the programmes. */
	private static View column(PagedScrollView psv, int page, int i) {
		// Each place's first child is the column; a place whose station is not shown has no
		// children (see the test below).
		return ((ViewGroup) group(psv, page).getChildAt(i)).getChildAt(0);
	}

	/** "time title" of the column's first programme. */
	private static String first(PagedScrollView psv, int page, int i) {
		// For example "19.30 Nachrichten", which uses the time text with its dot.
		View top = column(psv, page, i).findViewById(R.id.TopContainer);
		return AppHarness.text(top, R.id.Time) + " " + AppHarness.text(top, R.id.Title);
	}

	@Test
	public void gesamt() {
		final ValleZoMain main = AppHarness.startHome();
		final OverviewView ov = openOverview(main);
		ov.findViewById(R.id.GesamtButton).performClick();
		AppHarness.waitFor("columns", () -> ov.findViewById(R.id.PagedScroll) != null
				&& ((PagedScrollView) ov.findViewById(R.id.PagedScroll)).getPageCount() == 3);
		final PagedScrollView psv = (PagedScrollView) ov.findViewById(R.id.PagedScroll);
		assertTrue(ov.findViewById(R.id.DateBar).isShown());

		// the time gallery settles on 20:00 (12:00 when that is the slot of now): after a second
		// the columns show the programmes from then on; VZ eins has the news at 19:30 and 12:00
		int hour = new Date().getHours();
		// In hours 20 and 21 the 20:00 slot is "now", so the test picks 12:00 instead. Item 7 of
		// the gallery reads "2000" and item 3 reads "1200", as asserted below.
		final boolean evening = hour != 20 && hour != 21;
		Gallery gallery = (Gallery) ov.findViewById(R.id.TimeGallery);
		gallery.setSelection(evening ? 7 : 3);
		// The columns load about a second after the gallery settles, so a little more than that is
		// idled first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Also waits for the loading dialog to close, so the columns read are the new slot's and
		// not the old ones.
		AppHarness.waitFor("slot", () -> !ShadowDialog.getLatestDialog().isShowing()
				&& first(psv, 1, 0).equals(evening ? "19.30 Nachrichten" : "12.00 Nachrichten"));
		assertEquals(evening ? "19.00 Nachrichten" : "12.00 Nachrichten", first(psv, 1, 1));
		assertEquals(evening ? "2000" : "1200", ((TextView) gallery.getSelectedView()).getText().toString());

		// Datum: tomorrow, 10 Uhr, Alpen TV goes to its page (2) with tomorrow's programmes
		ov.findViewById(R.id.DatumButton).performClick();
		// Following the comment above, spinner 1 picks the day (1 is tomorrow), spinner 2 the time
		// (9 is "10 Uhr") and spinner 3 the station (3 is Alpen TV).
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((ColumnSpinner) dialog.findViewById(R.id.colSpinner1)).setSelection(1);
		((ColumnSpinner) dialog.findViewById(R.id.colSpinner2)).setSelection(9);
		((ColumnSpinner) dialog.findViewById(R.id.colSpinner3)).setSelection(3);
		dialog.findViewById(R.id.OKButton).performClick();
		AppHarness.waitFor("tomorrow 10:00", () -> first(psv, 2, 0).equals("10.00 Geschichte erleben"));
		// With two columns a page, stations 1–2 are on page 1 and 3–4 on page 2, so Alpen TV is
		// page 2's left column.
		assertEquals(2, psv.getPageNumber());
		assertEquals("10.00 Die Nacht der Falken", first(psv, 2, 1));

		// the logo opens Alpen TV's programme; back returns; a programme opens its detail
		column(psv, 2, 0).findViewById(R.id.StationLogo).performClick();
		// Child 6 of the flipper is the station page.
		final ListView stationList = (ListView) main.mainContainer.getChildAt(6).findViewById(R.id.List);
		AppHarness.waitFor("Alpen TV", () -> stationList.getAdapter() != null && stationList.getAdapter().getCount() > 1);
		assertEquals("Wildes Österreich", ((StationProgramAdapter) stationList.getAdapter()).getItem(1).title);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ValleZoMain.UEBERSICHT, main.pageManager.getCurrentPage());
		// Back from the station page shows the overview again; the wait covers the columns being
		// shown once more with the same date and time.
		AppHarness.waitFor("columns again", () -> psv.getPageCount() == 3 && first(psv, 2, 0).equals("10.00 Geschichte erleben"));
		// Each programme's button in its top container opens the detail of that broadcast.
		column(psv, 2, 0).findViewById(R.id.TopContainer).findViewById(R.id.Button).performClick();
		assertEquals(ValleZoMain.DETAIL, main.pageManager.getCurrentPage());
		final View detail = main.mainContainer.getCurrentView();
		AppHarness.waitFor("detail", () -> AppHarness.text(detail, R.id.Title).equals("Geschichte erleben"));
	}

	@Test
	public void stationsWithoutOverviewLogoLeaveOnlyTheirPlaceEmpty() {
		final ValleZoMain main = AppHarness.startHome();
		List<StationItem> stations = StationDataHelper.getInstance().getSortedList();
		for (int i = 1; i <= 2; i++)
			main.sql.getWritableDatabase().execSQL("UPDATE stations SET lOU = '' WHERE sID = ?", new Object[] {stations.get(i).id});
		final OverviewView ov = openOverview(main);
		ov.findViewById(R.id.GesamtButton).performClick();
		AppHarness.waitFor("columns", () -> ov.findViewById(R.id.PagedScroll) != null
				&& ((PagedScrollView) ov.findViewById(R.id.PagedScroll)).getPageCount() == 3);
		PagedScrollView psv = (PagedScrollView) ov.findViewById(R.id.PagedScroll);
		// Index 3 must still be the fourth station, so the overview keeps the places of stations
		// without a logo instead of closing the gap.
		OverviewItem fourth = OverviewDataHelper.getInstance().getOverview().get(3);
		assertEquals(stations.get(3).id, fourth.station.id);

		// page 1 holds the first station on the left, page 2 the fourth on the right with its programmes
		assertEquals(0, ((ViewGroup) group(psv, 1).getChildAt(1)).getChildCount());
		assertEquals(0, ((ViewGroup) group(psv, 2).getChildAt(0)).getChildCount());
		assertEquals(fourth.broadcasts.get(0).title, AppHarness.text(column(psv, 2, 1).findViewById(R.id.TopContainer), R.id.Title));
	}

	@Test
	public void sender() {
		final ValleZoMain main = AppHarness.startHome();
		final OverviewView ov = openOverview(main);
		ov.findViewById(R.id.SenderButton).performClick();
		// The station list is the second child of the overview container.
		final ListView list = (ListView) ((ViewGroup) ov.findViewById(R.id.OverviewContainer)).getChildAt(1);
		AppHarness.waitFor("station list", () -> list.isShown() && list.getChildCount() == 6);
		assertEquals("VZ eins", AppHarness.text(list.getChildAt(0), R.id.label));
		assertEquals("Kidz", AppHarness.text(list.getChildAt(5), R.id.label));
		list.performItemClick(list.getChildAt(3), 3, 3);
		final ListView stationList = (ListView) main.mainContainer.getChildAt(6).findViewById(R.id.List);
		AppHarness.waitFor("Kino+", () -> stationList.getAdapter() != null && stationList.getAdapter().getCount() > 1);
		assertEquals("Herz über Kopf", ((StationProgramAdapter) stationList.getAdapter()).getItem(1).title);
	}
}
