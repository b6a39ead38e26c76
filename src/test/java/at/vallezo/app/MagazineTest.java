package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import at.vallezo.app.views.PagedScrollView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Turning the device shows the magazine of issue 12 (ValleZoMain handles orientation itself, so
 * Android calls onConfigurationChanged); turning back shows the programme pages again.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineTest {

	private static void turn(ValleZoMain main, String qualifier) {
		RuntimeEnvironment.setQualifiers(qualifier);
		main.onConfigurationChanged(main.getResources().getConfiguration());
	}

	/**
	 * Runs frames of 16 ms until the condition holds. Each frame the view system draws and so calls
	 * computeScroll, which moves a smooth scroll on; Robolectric does not draw, so it is called here.
	 */
	private static void frames(View scrolling, BooleanSupplier until) {
		for (int i = 0; i < 100 && !until.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			scrolling.computeScroll();
		}
		assertTrue(until.getAsBoolean());
	}

	@Test
	public void magazine() {
		final ValleZoMain main = AppHarness.startHome();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		turn(main, "+land");
		assertSame(main.news, content.getChildAt(0));
		AppHarness.waitFor("index", () -> main.news.findViewById(R.id.NewsIndexList) != null
				&& ((ListView) main.news.findViewById(R.id.NewsIndexList)).getChildCount() >= 4);
		final ListView index = (ListView) main.news.findViewById(R.id.NewsIndexList);
		final PagedScrollView pages = (PagedScrollView) main.news.getChildAt(0);
		assertEquals(4, pages.getPageCount());
		assertNotNull(((ImageView) main.news.findViewById(R.id.NewsCover)).getDrawable());
		assertEquals("Der Herbst im Fernsehen", AppHarness.text(index.getChildAt(1), R.id.Title));
		assertEquals("2", AppHarness.text(index.getChildAt(1), R.id.Page));
		assertEquals("Sternenstaub im Free-TV", AppHarness.text(index.getChildAt(3), R.id.Title));

		// a moment later the second article is tapped: its page (3) with the page bar
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		index.performItemClick(index.getChildAt(2), 2, 2);
		frames(pages, () -> pages.getPageNumber() == 3 && pages.getScrollX() == 2 * pages.getPageWidth());
		assertEquals("Hinter den Kulissen der Bergwacht", AppHarness.text(pages.findViewById(1), R.id.Headline));
		assertEquals("3 / 4", AppHarness.text(main.news.getChildAt(1), R.id.Page));
		assertEquals("Ein Besuch am Set", AppHarness.text(main.news.getChildAt(1), R.id.Title));

		// after reading a while, back returns to the index
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(pages, () -> pages.getPageNumber() == 1 && pages.getScrollX() == 0);

		turn(main, "+port");
		assertSame(main.main, content.getChildAt(0));
		assertEquals(ValleZoMain.HOME, main.pageManager.getCurrentPage());
		assertEquals("Sturm über Kap Horn", AppHarness.text(main.main, R.id.HighlightTitle));
		assertEquals(0, pages.getPageCount());

		// an issue of one article: the index and its page
		main.sql.getWritableDatabase().execSQL("DELETE FROM news WHERE s > (SELECT MIN(s) FROM news)");
		turn(main, "+land");
		assertEquals(2, pages.getPageCount());
		assertEquals(View.VISIBLE, main.news.findViewById(R.id.NewsIndexList).getVisibility());
	}
}
