package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static void back(ValleZoMain main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertPage(ValleZoMain main, int page) {
		assertEquals(page, main.pageManager.getCurrentPage());
		// the pages sit in the flipper in the order of their ids
		assertEquals(page, main.mainContainer.getDisplayedChild());
	}

	/** Bottom menu switches pages; top bar search, settings and back and the hardware back walk the history. */
	@Test
	public void menuTopBarAndBack() {
		ValleZoMain main = AppHarness.startHome();
		ViewFlipper pages = main.mainContainer;
		int[][] menu = {{R.id.MainMenuJetzt, ValleZoMain.JETZT}, {R.id.MainMenuMeinTV, ValleZoMain.MEINTV},
				{R.id.MainMenuUebersicht, ValleZoMain.UEBERSICHT}, {R.id.MainMenuMehr, ValleZoMain.GENRES},
				{R.id.MainMenuHome, ValleZoMain.HOME}};
		for (int[] item : menu) {
			main.main.findViewById(item[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertPage(main, item[1]);
		}

		pages.getChildAt(ValleZoMain.HOME).findViewById(R.id.MainTopBarSearch).performClick();
		assertPage(main, ValleZoMain.SUCHE);
		pages.getChildAt(ValleZoMain.SUCHE).findViewById(R.id.MainTopBarSettings).performClick();
		assertPage(main, ValleZoMain.SETTINGS);
		assertEquals(Arrays.asList(ValleZoMain.HOME, ValleZoMain.SUCHE), main.history);
		pages.getChildAt(ValleZoMain.SETTINGS).findViewById(R.id.MainTopBarBack).performClick();
		assertPage(main, ValleZoMain.SUCHE);
		back(main);
		assertPage(main, ValleZoMain.HOME);
		assertTrue(main.history.isEmpty());

		// a menu tap clears the history; back from a page off Home goes Home, back on Home closes
		pages.getChildAt(ValleZoMain.HOME).findViewById(R.id.MainTopBarSettings).performClick();
		main.main.findViewById(R.id.MainMenuJetzt).performClick();
		assertTrue(main.history.isEmpty());
		back(main);
		assertPage(main, ValleZoMain.HOME);
		assertFalse(main.isFinishing());

		// with an empty history, Jetzt and Übersicht for a time open over Home
		main.showNow(null);
		assertPage(main, ValleZoMain.JETZT);
		back(main);
		main.showOverview(null);
		assertPage(main, ValleZoMain.UEBERSICHT);
		back(main);
		assertPage(main, ValleZoMain.HOME);
		back(main);
		assertTrue(main.isFinishing());
	}
}
