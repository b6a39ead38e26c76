/*
 * Checks that the Jetzt, Danach and Primetime buttons and the Datum dialog reload the station list
 * with the expected rows. The expected titles come from runningAt, which asks GuidePages.titleAt
 * what each of the six stations runs at a given time of day. After each tap, reloaded waits for
 * the list to settle and returns it, and the row texts are collected with rows. A Datum pick with
 * a station switches to that station's own page instead.
 */
package at.vallezo.app;

import static at.vallezo.app.GuidePages.list;
import static at.vallezo.app.GuidePages.reloaded;
import static at.vallezo.app.GuidePages.rows;
import static org.junit.Assert.assertEquals;

import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JetztTest {
	/**
	 * The order in which station rows must appear in the list.
	 */
	private static final List<String> STATIONS = Arrays.asList("VZ eins", "VZ zwei", "Alpen TV", "Kino+", "Sport 3", "Kidz");

	/** What data.json runs on the six stations at that time of day. */
	private static List<String> runningAt(Calendar c) throws Exception {
		// Station numbers run 1 to 6 in the order of STATIONS. Minutes count from midnight, so
		// 20:15 becomes 20 * 60 + 15 = 1215.
		List<String> out = new ArrayList<>();
		for (int s = 1; s <= 6; s++)
			out.add(GuidePages.titleAt(s, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)));
		return out;
	}

	private static String datum(ValleZoMain main) {
		// The Datum button of the page now shown. Callers compare its text from the fourth
		// character onward with "dd.MM.".
		return ((Button) main.mainContainer.getCurrentView().findViewById(R.id.DatumButton)).getText().toString();
	}

	@Test
	public void jetztDanachPrimetimeAndDatumReloadOrOpenTheStation() throws Exception {
		ValleZoMain main = AppHarness.startHome();

		Calendar now = Calendar.getInstance();
		main.main.findViewById(R.id.MainMenuJetzt).performClick();
		// The list's earlier adapter is passed so the wait can tell a new load from the old one;
		// none is shown yet, hence null.
		ListView l = reloaded(main, null);
		assertEquals(ValleZoMain.JETZT, main.pageManager.getCurrentPage());
		assertEquals(STATIONS, rows(l, R.id.Station));
		// If a programme slot began between reading the clock and the list arriving, the clock is
		// read once more. The next assert then fails only if that happens twice in a row.
		if (!rows(l, R.id.TopLine).equals(runningAt(now)))
			now = Calendar.getInstance(); // a slot began between reading the clock and the service's answer
		assertEquals(runningAt(now), rows(l, R.id.TopLine));

		Calendar later = Calendar.getInstance();
		// Danach is expected to show two hours from now; Calendar.add rolls into the next day, so
		// a tap at 23:00 lists tomorrow at 01:00.
		later.add(Calendar.HOUR_OF_DAY, 2);
		main.main.findViewById(R.id.DanachButton).performClick();
		l = reloaded(main, l.getAdapter());
		assertEquals(runningAt(later), rows(l, R.id.TopLine));
		// The date must follow that rollover, so late at night it shows tomorrow's day.
		assertEquals(DateFormat.format("dd.MM.", later).toString(), datum(main).substring(3));

		main.main.findViewById(R.id.PrimetimeButton).performClick();
		l = reloaded(main, l.getAdapter());
		assertEquals(Arrays.asList("Sturm über Kap Horn", "Die Nacht der Falken", "Mord im Alpenexpress", "Sternenstaub", "Fußball live",
				"Herz über Kopf"), rows(l, R.id.TopLine));
		// Every Primetime row starts in hour 20.
		assertEquals(Arrays.asList("20", "20", "20", "20", "20", "20"), rows(l, R.id.TimeHour));

		// Datum: tomorrow ("Morgen"), "8 Uhr", all stations -> the list for tomorrow 8:00, no time button checked
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		ListAdapter old = l.getAdapter();
		// The arguments follow the comment above: day 1 is tomorrow, 7 is "8 Uhr", station 0 is
		// all stations.
		GuidePages.pickDate(main, 1, 7, 0);
		l = reloaded(main, old);
		assertEquals(Arrays.asList("Guten Morgen", "Geschichte erleben", "Guten Morgen", "Der letzte Sommer", "Ski alpin", "Zoo-Detektive"),
				rows(l, R.id.TopLine));
		assertEquals(DateFormat.format("dd.MM.", tomorrow).toString(), datum(main).substring(3));
		// -1 means no radio button is checked, since a picked date and time matches none of the
		// three time buttons.
		assertEquals(-1, ((RadioGroup) main.main.findViewById(R.id.TimeSelection)).getCheckedRadioButtonId());

		// Datum with a station (row 3 = "Alpen TV") opens that station's programme
		GuidePages.pickDate(main, 1, 7, 3);
		// A pick with a station does not reload the list; it switches to STATION, so the wait
		// checks both the page and its filled list.
		AppHarness.waitFor("station page", () -> main.pageManager.getCurrentPage() == ValleZoMain.STATION && list(main).getAdapter() != null);
		assertEquals(3, main.currentStationID);
		assertEquals("Wildes Österreich", rows(list(main), R.id.TopLine).get(1));
	}
}
