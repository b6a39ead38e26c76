/*
 * Checks the station day page. It is reached from Jetzt's Datum dialog and checked by its rows,
 * its logo and its Datum button. Picking another day and station from the page's own Datum dialog
 * reloads it. Opening a row's detail and going back restores the same rows. Choosing "Alle" in the
 * dialog switches to Jetzt, which then lists one row per station.
 */
package at.vallezo.app;

import static at.vallezo.app.GuidePages.list;
import static at.vallezo.app.GuidePages.reloaded;
import static at.vallezo.app.GuidePages.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationPageTest {
	/** The rows as "HH:mm title". */
	private static List<String> programme(ListView l) {
		// The three column lists are read separately and are paired by index, so all three must
		// hold as many entries as the title list.
		List<String> h = rows(l, R.id.TimeHour), m = rows(l, R.id.TimeMinutes), t = rows(l, R.id.TopLine), out = new ArrayList<>();
		for (int i = 0; i < t.size(); i++)
			out.add(h.get(i) + ":" + m.get(i) + " " + t.get(i));
		return out;
	}

	private static String datum(ValleZoMain main) {
		// The first three characters of the Datum button's label are dropped, which leaves the
		// "dd.MM." part compared below.
		return ((Button) main.mainContainer.getCurrentView().findViewById(R.id.DatumButton)).getText().toString().substring(3);
	}

	@Test
	public void stationDayDatumChangesDayAndStationRowOpensDetail() throws Exception {
		ValleZoMain main = AppHarness.startHome();
		main.main.findViewById(R.id.MainMenuJetzt).performClick();
		reloaded(main, null);

		// Jetzt's Datum dialog: today, 20 Uhr, row 4 = "Kino+" -> Kino+'s day
		GuidePages.pickDate(main, 0, 19, 4);
		AppHarness.waitFor("station page", () -> main.pageManager.getCurrentPage() == ValleZoMain.STATION && list(main).getAdapter() != null);
		assertEquals(GuidePages.day(4), programme(list(main)));
		assertNotNull(((ImageView) main.mainContainer.getCurrentView().findViewById(R.id.StationLogo)).getDrawable());
		assertEquals(DateFormat.format("dd.MM.", Calendar.getInstance()).toString(), datum(main));

		// its own Datum dialog: tomorrow, 8 Uhr, row 2 = "VZ zwei"
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Keeping the old adapter lets reloaded tell the new day's list apart from the one already
		// shown.
		ListAdapter old = list(main).getAdapter();
		GuidePages.pickDate(main, 1, 7, 2);
		ListView l = reloaded(main, old);
		assertEquals(GuidePages.day(2), programme(l));
		// The station picked in the dialog becomes the page's current station: row 2 gives station
		// 2.
		assertEquals(2, main.currentStationID);
		assertEquals(DateFormat.format("dd.MM.", tomorrow).toString(), datum(main));

		// a row opens its detail; back shows the same programme again
		assertEquals("Die Nacht der Falken", GuidePages.openDetail(main, 12));
		GuidePages.back(main);
		assertEquals(ValleZoMain.STATION, main.pageManager.getCurrentPage());
		assertEquals(GuidePages.day(2), programme(list(main)));

		// Datum with "Alle" shows what runs on every station at that time
		GuidePages.pickDate(main, 1, 20, 0);
		// Six rows, one per station, and a "20" hour show that Jetzt now lists the chosen time
		// across all stations.
		AppHarness.waitFor("Jetzt", () -> main.pageManager.getCurrentPage() == ValleZoMain.JETZT && list(main).getAdapter() != null
				&& list(main).getAdapter().getCount() == 6 && rows(list(main), R.id.TimeHour).contains("20"));
		assertEquals("Sturm über Kap Horn", rows(list(main), R.id.TopLine).get(0));
	}
}
