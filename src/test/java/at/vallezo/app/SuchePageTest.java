/*
 * Checks the search page. Searching with fewer than three characters does nothing. A longer search
 * lists matches that survive a visit to a detail and back. The keyboard's search action searches
 * the same way as the button.
 */
package at.vallezo.app;

import static at.vallezo.app.GuidePages.list;
import static at.vallezo.app.GuidePages.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SuchePageTest {
	/**
	 * Sets the text and clicks the search button on whatever page is current, so it only searches
	 * while the search page is shown.
	 */
	private static void search(ValleZoMain main, String text) {
		((TextView) main.mainContainer.getCurrentView().findViewById(R.id.SearchField)).setText(text);
		main.mainContainer.getCurrentView().findViewById(R.id.SearchButton).performClick();
	}

	@Test
	public void threeCharactersListMatchesFewerDoNothingMatchOpensDetail() throws Exception {
		ValleZoMain main = AppHarness.startHome();
		main.mainContainer.getCurrentView().findViewById(R.id.MainTopBarSearch).performClick();
		assertEquals(ValleZoMain.SUCHE, main.pageManager.getCurrentPage());

		// two characters: no search, no "Suche ..." dialog, no list
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		search(main, "be");
		// There is nothing to wait for when no search happens, so the test gives a search 500 ms
		// to begin before it checks that none did.
		long end = System.currentTimeMillis() + 500;
		AppHarness.waitFor("a while", () -> System.currentTimeMillis() > end);
		assertNull(list(main).getAdapter());
		assertEquals(before, ShadowDialog.getLatestDialog());

		search(main, "berg");
		AppHarness.waitFor("matches", () -> list(main).getAdapter() != null && !list(main).getAdapter().isEmpty());
		List<String> titles = rows(list(main), R.id.TopLine);
		// Every row found for "berg" carries the same title.
		assertEquals(Collections.nCopies(titles.size(), "Die Bergwacht"), titles);

		assertEquals("Die Bergwacht", GuidePages.openDetail(main, 1));
		GuidePages.back(main);
		assertEquals(ValleZoMain.SUCHE, main.pageManager.getCurrentPage());
		assertEquals(titles, rows(list(main), R.id.TopLine));

		// the soft keyboard's search key searches too
		TextView field = (TextView) main.mainContainer.getCurrentView().findViewById(R.id.SearchField);
		field.setText("Alpenexpress");
		// Calling onEditorAction with IME_ACTION_SEARCH does what the keyboard's search key does,
		// without any button click.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.waitFor("keyboard search", () -> rows(list(main), R.id.TopLine).contains("Mord im Alpenexpress"));
	}
}
