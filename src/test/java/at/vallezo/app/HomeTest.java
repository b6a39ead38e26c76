/*
 * Drives the home page of a started app under Robolectric. It checks the cover image and the top
 * highlight, and that a cover tap starts a VIEW intent with the cover's link. A tap on the
 * highlight box pages the PagedScrollView to page 2, where the day's list sits, and a list row
 * opens DETAIL with that row's title. Last, a second start page is built by hand and paged before
 * any highlight data has arrived, and it must still report page 2.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import at.vallezo.app.views.PagedScrollView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Home shows cover and top highlight; the highlight box pages to the day's list, a row opens its detail, the cover its link. */
	@Test
	public void homeHighlightsDetailAndCover() throws Exception {
		final ValleZoMain main = AppHarness.startHome();
		final PagedScrollView home = (PagedScrollView) main.main.findViewById(R.id.PagedScroll);
		assertNotNull(((ImageView) home.findViewById(R.id.IssueCover)).getDrawable());
		assertEquals("Sturm über Kap Horn", AppHarness.text(home, R.id.HighlightTitle));
		// Hour and minute sit in separate views, so they are joined with a colon to compare
		// against one string.
		assertEquals("20:15", AppHarness.text(home, R.id.TimeHour) + ":" + AppHarness.text(home, R.id.TimeMinutes));
		home.findViewById(R.id.IssueCover).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://ad.doubleclick.net/ddm/clk/322994614;152918580;o", link.getDataString());

		final ListView list = (ListView) home.findViewById(R.id.List);
		// The list adapter is filled asynchronously, so waitFor polls until at least one row
		// exists before the box is tapped.
		AppHarness.waitFor("highlights", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		home.findViewById(R.id.HighlightContainer).performClick();
		// Paging is a smooth scroll, so animateUntil steps frames until it ends. Pages count from
		// 1, and page n rests at scrollX (n-1) times the page width, so page 2 sits at one width.
		AppHarness.animateUntil(main, "page 2", () -> home.getPageNumber() == 2 && home.getScrollX() == home.getPageWidth());
		AppHarness.waitFor("rows", () -> list.getChildCount() > 2);
		assertEquals("Wildes Österreich", AppHarness.text(list.getChildAt(0), R.id.TopLine));

		// The row's title is read from key "t" of its JSON item before the click, so the detail
		// wait below has a value to match.
		String title = ((JSONObject) list.getAdapter().getItem(1)).getString("t");
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		assertEquals(ValleZoMain.DETAIL, main.pageManager.getCurrentPage());
		// The detail view fills its title after the page switch, hence the wait instead of a
		// direct assert.
		AppHarness.waitFor("detail", () -> AppHarness.text(main.mainContainer.getCurrentView(), R.id.Title).equals(title));

		// a start page paged to its list before the highlights are in
		PagedScrollView early = new PagedScrollView(main);
		// The start layout is page 1 and the tages_highlights layout is page 2, as in the real
		// home page.
		early.addView(View.inflate(main, R.layout.start, null));
		early.addLayout(R.layout.tages_highlights);
		new StartPage(0, early);
		// Scrolls at once, with no wait for highlight data, so the paging must not depend on the
		// list being filled.
		early.scrollToPage(2);
		assertEquals(2, early.getPageNumber());
	}
}
