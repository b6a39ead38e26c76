/*
 * Exercises PageManager.showPage and ValleZoMain.goBack on the running app. Unknown page ids are
 * ignored, showing the current page again keeps it as it is, and switching hides the old page,
 * which here clears Home's list adapter. Back is offered to the page first: the detail page goes
 * back from another date of the broadcast before the history is popped. An empty history on Home
 * leaves Home current.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import at.vallezo.app.datahelper.HighlightDataHelper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageManagerTest {

	/**
	 * showPage ignores unknown ids, shows the current page again without hiding it, hides the old
	 * page on a switch; goBack lets the page handle back first (detail's other dates) and then pops
	 * the history.
	 */
	@Test
	public void showPageAndGoBack() throws Exception {
		final ValleZoMain main = AppHarness.startHome();
		PageManager pages = main.pageManager;
		final ListView highlights = (ListView) main.mainContainer.getChildAt(ValleZoMain.HOME).findViewById(R.id.List);
		AppHarness.waitFor("highlights", () -> highlights.getAdapter() != null);

		// 99 and -1 are not page ids, so the current page stays unchanged.
		pages.showPage(99);
		pages.showPage(-1);
		pages.showPage(ValleZoMain.HOME);
		assertEquals(ValleZoMain.HOME, pages.getCurrentPage());
		assertEquals(ValleZoMain.HOME, main.mainContainer.getDisplayedChild());
		// Showing Home again must not hide it; hiding clears the list's adapter, as the switch to
		// detail shows below.
		assertNotNull(highlights.getAdapter());

		// detail of a broadcast with other dates; one of them opens on the same page
		final View detail = main.mainContainer.getChildAt(ValleZoMain.DETAIL);
		final ListView otherDates = (ListView) detail.findViewById(R.id.DetailScroll);
		// Stays -1 if no highlight has that title.
		long sturm = -1;
		for (JSONObject highlight : HighlightDataHelper.getInstance().getHighlights())
			if (highlight.getString("t").equals("Sturm über Kap Horn"))
				sturm = highlight.getLong("bID");
		main.showBroadcastDetail(sturm);
		// Leaving Home hides it, which clears its list adapter.
		assertNull(highlights.getAdapter());
		assertEquals(ValleZoMain.DETAIL, main.mainContainer.getDisplayedChild());
		AppHarness.waitFor("other dates", () -> otherDates.getAdapter() != null && otherDates.getAdapter().getCount() > 2);
		String firstDate = AppHarness.text(detail, R.id.Date);
		// Header views come first in the list, so the first other-date row sits at the header
		// count.
		final int row = otherDates.getHeaderViewsCount();
		otherDates.setSelection(row);
		AppHarness.animateUntil(main, "other date row", () -> otherDates.getFirstVisiblePosition() == row);
		// The chosen row is the first one visible, so it is child 0.
		otherDates.performItemClick(otherDates.getChildAt(0), row, 0);
		AppHarness.waitFor("other date", () -> !AppHarness.text(detail, R.id.Date).equals(firstDate) && AppHarness.text(detail, R.id.Date).length() > 0);

		// The first back is taken by the detail page: it returns to the first date and stays on
		// DETAIL, leaving the history at [HOME].
		main.goBack();
		assertEquals(ValleZoMain.DETAIL, pages.getCurrentPage());
		assertEquals(Arrays.asList(ValleZoMain.HOME), main.history);
		AppHarness.waitFor("first date again", () -> AppHarness.text(detail, R.id.Date).equals(firstDate));
		// The second back pops HOME from the history and shows Home again, which sets its list
		// adapter back.
		main.goBack();
		assertEquals(ValleZoMain.HOME, pages.getCurrentPage());
		assertTrue(main.history.isEmpty());
		assertNotNull(highlights.getAdapter());
		// With an empty history on Home, back leaves Home as the current page.
		main.goBack();
		assertEquals(ValleZoMain.HOME, pages.getCurrentPage());
	}
}
