/*
 * Tests BitmapStore through the running app by checking three things: the rows of the bitmaps
 * table in the app's SQLite database (read through main.sql), the files written under the app's
 * files directory, and the bitmaps handed out by URL or by alias. The first case checks what a
 * first start stores and what the screens show. The second calls loadBitmap directly to check
 * reuse of a stored URL, replacement under an alias, and purging on init. rows, row and collect
 * read state back in the form the assertions need.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapStoreTest {
	/**
	 * Every image URL the service returns starts with this base, and the expected URLs below are
	 * built from it.
	 */
	private static final String IMG = "http://img.service.example/";

	/** First start files every station's three logos (kept until 9901) and the issue cover; the app shows them. */
	@Test
	public void firstStartFilesLogosAndCover() throws Exception {
		final ValleZoMain main = AppHarness.startHome();
		final ArrayList<StationItem> stations = StationDataHelper.getInstance().getSortedList(true);
		// Six stations make the wait below expect 3 × 6 + 1 = 19 rows: three logos per station
		// plus the issue cover.
		assertEquals(6, stations.size());
		// rows with a null alias counts every row in the table.
		AppHarness.waitFor("logos", () -> rows(main, null) == 3 * stations.size() + 1);
		BitmapStore store = BitmapStore.getInstance();
		for (StationItem si : stations) {
			// Each pair holds the logo kind used in the URL path and the suffix added to the
			// station's short name to form the alias.
			String[][] kinds = {{"color", "_logo"}, {"bw", "_logo_bw"}, {"overview", "_logo_ov"}};
			for (String[] k : kinds) {
				URL url = new URL(IMG + "logo/" + si.id + "/" + k[0] + ".png");
				assertEquals(si.shortName + k[1] + " 9901-01-31", row(main, url));
				// The file name is the URL path with its slashes turned into colons, so
				// logo/3/color.png is stored as :logo:3:color.png.
				assertTrue(new File(main.getFilesDir(), ":logo:" + si.id + ":" + k[0] + ".png").isFile());
			}
			// The same store answers by a URL from StationDataHelper, by alias and by URL object,
			// and each logo kind has its own size.
			assertSize(160, 60, store.getBitmap(StationDataHelper.getInstance().getStationImageURL(si.id, StationDataHelper.LOGO_TYPE_NORMAL)));
			assertSize(160, 90, store.getBitmap(si.shortName + "_logo_bw"));
			assertSize(80, 80, store.getBitmap(new URL(IMG + "logo/" + si.id + "/overview.png")));
		}
		// The cover expires one month plus one week from today; row compares only the day part.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MONTH, 1);
		expiry.add(Calendar.WEEK_OF_YEAR, 1);
		assertEquals("IssueCover " + DateFormat.format("yyyy-MM-dd", expiry), row(main, new URL(IMG + "cover/12.png")));
		assertSize(150, 200, ((BitmapDrawable) ((ImageView) main.main.findViewById(R.id.IssueCover)).getDrawable()).getBitmap());

		// Übersicht, Gesamt: each station's column carries its overview logo.
		main.main.findViewById(R.id.MainMenuUebersicht).performClick();
		final View overview = main.mainContainer.getCurrentView();
		// Gesamt shows one column per station. The wait collects again until there is one visible
		// StationLogo for each station.
		overview.findViewById(R.id.GesamtButton).performClick();
		final ArrayList<View> logos = new ArrayList<>();
		AppHarness.waitFor("overview columns", () -> {
			// collect appends to the list, so it is cleared before each attempt.
			logos.clear();
			return collect(overview, R.id.StationLogo, logos) == stations.size();
		});
		for (View logo : logos)
			assertSize(80, 80, ((BitmapDrawable) ((ImageView) logo).getDrawable()).getBitmap());
	}

	/**
	 * A stored URL is not fetched again; a new URL under a used alias replaces the old file and row;
	 * init purges expired entries and keeps the rest.
	 */
	@Test
	public void aliasAndExpiry() throws Exception {
		// launch is enough here because only the store is needed, not Home's highlights.
		final ValleZoMain main = AppHarness.launch();
		BitmapStore store = BitmapStore.getInstance();
		URL a = new URL(IMG + "news/9901.png"), b = new URL(IMG + "news/9902.png"), c = new URL(IMG + "news/9903.png");
		final AtomicInteger done = new AtomicInteger();
		Runnable count = done::incrementAndGet;
		// This expiry has already passed, so the next init purges any entry stored with it.
		Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600000L);

		store.loadBitmap(a, "Pic", count, yesterday);
		AppHarness.waitFor("a", () -> done.get() == 1);
		assertTrue(store.exists(a) && store.exists("Pic"));
		assertSize(160, 90, store.getBitmap(a));
		// A URL that is already stored runs the callback synchronously with no fetch, so the count
		// is 2 at once.
		store.loadBitmap(a, "Pic", count, yesterday);
		assertEquals("stored URL: callback at once", 2, done.get());

		// A new URL under the same alias drops the old entry and its file at once, before the new
		// fetch finishes.
		store.loadBitmap(b, "Pic", count);
		assertFalse(store.exists(a));
		assertFalse(new File(main.getFilesDir(), ":news:9901.png").exists());
		AppHarness.waitFor("b", () -> done.get() == 3);
		// After the replacement, the alias is held by exactly one row.
		assertEquals(1, rows(main, "Pic"));
		assertTrue(store.exists(b));
		assertNotNull(store.getBitmap("Pic"));

		// With no alias, c can be reached only by its URL.
		store.loadBitmap(c, null, count, yesterday);
		AppHarness.waitFor("c", () -> done.get() == 4);
		assertNotNull(store.getBitmap(c));
		// init purges expired entries in the background, hence the wait. b, which was loaded
		// without an expiry date, and a first-start logo stay.
		BitmapStore.init(main);
		AppHarness.waitFor("purge", () -> !store.exists(c));
		assertFalse(new File(main.getFilesDir(), ":news:9903.png").exists());
		assertNull(store.getBitmap(c));
		assertTrue(store.exists(b) && store.exists(new URL(IMG + "logo/1/color.png")));
		assertNotNull(store.getBitmap(b));
	}

	/**
	 * Collects visible views with this id depth-first; a view that is not visible hides its whole
	 * subtree. It returns the total collected so far, which the caller compares with the station
	 * count.
	 */
	private static int collect(View v, int id, ArrayList<View> out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return out.size();
		if (v.getId() == id)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out);
		return out.size();
	}

	private static void assertSize(int w, int h, Bitmap bitmap) {
		assertNotNull(bitmap);
		assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/**
	 * Counts rows of the bitmaps table with this alias, or every row when alias is null.
	 */
	private static int rows(ValleZoMain main, String alias) {
		Cursor c = main.sql.getReadableDatabase().query("bitmaps", null, alias == null ? null : "alias = ?",
				alias == null ? null : new String[] {alias}, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** "alias expire-day" of the one row for url. */
	private static String row(ValleZoMain main, URL url) {
		// The query must return exactly one row per URL. substring(0, 10) keeps the day of
		// expire_date, in the same yyyy-MM-dd form the expected value uses.
		Cursor c = main.sql.getReadableDatabase().query("bitmaps", new String[] {"alias", "expire_date"}, "url = ?",
				new String[] {url.toString()}, null, null, null);
		assertEquals(url + " rows", 1, c.getCount());
		c.moveToFirst();
		String out = c.getString(0) + " " + c.getString(1).substring(0, 10);
		c.close();
		return out;
	}
}
