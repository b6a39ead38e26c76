package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import at.vallezo.app.datahelper.BroadcastDataHelper;
import at.vallezo.app.datahelper.HighlightDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The batch's only user, BroadcastDataHelper.loadBroadcasts: one completion after every detail. */
@RunWith(RobolectricTestRunner.class)
public class AsyncJSONBatchSynchronizerTest {

	@Test
	public void batchCompletesOnceAfterEveryItemEvenAFailedOneAndAtOnceWhenEmpty() throws Exception {
		AppHarness.startHome();
		final BroadcastDataHelper details = BroadcastDataHelper.getInstance();
		final long a = HighlightDataHelper.getInstance().getHighlight(0).getLong("bID");
		final long b = HighlightDataHelper.getInstance().getHighlight(1).getLong("bID");
		final int[] done = {0};
		final boolean[] allThere = {false};
		// 1 is no broadcast: the service answers an error for it
		details.loadBroadcasts(new long[] {a, 1, b}, () -> {
			done[0]++;
			allThere[0] = details.getBroadcast(a) != null && details.getBroadcast(b) != null;
		});
		assertEquals(0, done[0]);
		AppHarness.waitFor("batch", () -> done[0] > 0);
		assertTrue(allThere[0]);
		assertEquals("Es ist ein Verbindungsfehler aufgetreten", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, done[0]);

		details.loadBroadcasts(new long[0], () -> done[0]++);
		assertEquals(2, done[0]);
	}
}
