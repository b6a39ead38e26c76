/*
 * Sets a new-version URL on the stub programme service before the app starts, then checks that the
 * overlay is shown on top while Home stays the current page. A tap on the overlay must start a
 * VIEW intent for that same URL. The finally block resets the URL to null even when an assert
 * fails, so the setting is not left on the service.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.service.ProgrammeService;

@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {

	/** Updates with a new-version URL put the overlay over the app; a tap on it opens that URL. */
	@Test
	public void newVersionOverlayOpensUrl() {
		ProgrammeService service = AppHarness.service();
		service.setNewVersionUrl("http://app.tvguide.example/android/vallezo-2.0.apk");
		try {
			ValleZoMain main = AppHarness.startHome();
			View overlay = main.findViewById(R.id.OverlayImage);
			assertNotNull(overlay);
			assertTrue(overlay.isShown());
			assertEquals(ValleZoMain.HOME, main.pageManager.getCurrentPage());

			overlay.performClick();
			Intent open = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("http://app.tvguide.example/android/vallezo-2.0.apk", open.getDataString());
		} finally {
			service.setNewVersionUrl(null);
		}
	}
}
