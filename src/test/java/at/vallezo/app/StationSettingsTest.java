/*
 * Reorders the station list by sending raw touch events to the settings page's ListView. It
 * unticks one row, saves, and reads the station IDs of Jetzt's items to check the stored order and
 * selection. It then reopens the page to check that both were restored.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sender settings: drag Sport 3 to the top, untick Kidz, save; Jetzt then lists the stations in
 * the new order without Kidz.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSettingsTest {

	/**
	 * Builds a MotionEvent at the centre of the given child row and passes it through
	 * dispatchTouchEvent, so the list's own touch handling sees it; recycle returns the event to
	 * the pool.
	 */
	private static void touch(ListView list, int action, int row) {
		View v = list.getChildAt(row);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, v.getLeft() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void reorderAndSelect() throws Exception {
		final ValleZoMain main = AppHarness.startHome();
		main.mainContainer.getCurrentView().findViewById(R.id.MainTopBarSettings).performClick();
		main.mainContainer.getCurrentView().findViewById(R.id.StationButton).performClick();
		assertEquals(ValleZoMain.SETTINGS_STATIONS, main.pageManager.getCurrentPage());
		final View page = main.mainContainer.getCurrentView();
		final ListView list = (ListView) page.findViewById(R.id.list);
		AppHarness.waitFor("stations", () -> list.getChildCount() == 6);
		// The save button stays disabled until something has been changed.
		assertFalse(page.findViewById(R.id.Button).isEnabled());

		// A down on row 4 followed by an up on row 0 drags Sport 3 to the top, and the rows above
		// it move down one place, so VZ eins becomes row 1.
		touch(list, MotionEvent.ACTION_DOWN, 4);
		touch(list, MotionEvent.ACTION_UP, 0);
		AppHarness.waitFor("new order", () -> AppHarness.text(list.getChildAt(0), R.id.label).equals("Sport 3"));
		assertEquals("VZ eins", AppHarness.text(list.getChildAt(1), R.id.label));
		// Clicking row 5 (Kidz) unticks its checkbox, and the change enables the save button.
		list.performItemClick(list.getChildAt(5), 5, 5);
		assertFalse(((CheckBox) list.getChildAt(5).findViewById(R.id.CheckBox)).isChecked());
		assertTrue(page.findViewById(R.id.Button).isEnabled());
		page.findViewById(R.id.Button).performClick();
		AppHarness.waitFor("saved", () -> "Gespeichert".equals(ShadowToast.getTextOfLatestToast()));

		main.main.findViewById(R.id.MainMenuJetzt).performClick();
		final ListView jetzt = (ListView) main.mainContainer.getCurrentView().findViewById(R.id.List);
		AppHarness.waitFor("Jetzt", () -> jetzt.getAdapter() != null && jetzt.getAdapter().getCount() > 0);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < jetzt.getAdapter().getCount(); i++)
			order.add(((JSONObject) jetzt.getAdapter().getItem(i)).getInt("sID"));
		// Sport 3 (sID 5) comes first and the others keep their order; Kidz is left out, so five
		// of the six stations remain.
		assertEquals(List.of(5, 1, 2, 3, 4), order);

		// opened again, the page reads the stored order and selection
		main.mainContainer.getCurrentView().findViewById(R.id.MainTopBarSettings).performClick();
		main.mainContainer.getCurrentView().findViewById(R.id.StationButton).performClick();
		// The list reference from before is used again, so this wait relies on the reopened page
		// showing that same view.
		AppHarness.waitFor("stored", () -> list.getChildCount() == 6 && AppHarness.text(list.getChildAt(0), R.id.label).equals("Sport 3"));
		assertEquals("Kidz", AppHarness.text(list.getChildAt(5), R.id.label));
		assertFalse(((CheckBox) list.getChildAt(5).findViewById(R.id.CheckBox)).isChecked());
		assertTrue(((CheckBox) list.getChildAt(4).findViewById(R.id.CheckBox)).isChecked());
	}
}
