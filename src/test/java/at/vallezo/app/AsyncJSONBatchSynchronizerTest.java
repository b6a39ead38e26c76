/*
 * Tests AsyncJSONBatchSynchronizer in two ways: through BroadcastDataHelper.loadBroadcasts against
 * the programme service that AppHarness starts, and directly over two local temporary files. Each
 * case counts how often the completion callback fires and waits by running the main looper until
 * the first call arrives. It then sleeps and idles once more, so a second, late completion would
 * be caught before the test asserts exactly one.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
		// startHome fills HighlightDataHelper, and its first two highlights supply two broadcast
		// ids that the service knows.
		AppHarness.startHome();
		final BroadcastDataHelper details = BroadcastDataHelper.getInstance();
		final long a = HighlightDataHelper.getInstance().getHighlight(0).getLong("bID");
		final long b = HighlightDataHelper.getInstance().getHighlight(1).getLong("bID");
		// These are one-element arrays so the lambdas can change them: the number of completions
		// and what the completion saw.
		final int[] done = {0};
		final boolean[] allThere = {false};
		// 1 is no broadcast: the service answers an error for it
		details.loadBroadcasts(new long[] {a, 1, b}, () -> {
			done[0]++;
			// This is checked inside the completion, so it proves both good details were stored
			// before the single completion ran.
			allThere[0] = details.getBroadcast(a) != null && details.getBroadcast(b) != null;
		});
		// The loads are asynchronous, so nothing may complete during the loadBroadcasts call
		// itself.
		assertEquals(0, done[0]);
		AppHarness.waitFor("batch", () -> done[0] > 0);
		assertTrue(allThere[0]);
		// Id 1 fails and raises the connection-error alert, yet the batch still completes.
		assertEquals("Es ist ein Verbindungsfehler aufgetreten", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// This gives a stray second completion time to be posted and then runs it, so the count of
		// one is final.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, done[0]);

		// With no items, the completion runs synchronously inside the call and takes the count
		// from 1 to 2 without a looper run.
		details.loadBroadcasts(new long[0], () -> done[0]++);
		assertEquals(2, done[0]);
	}

	@Test
	public void anArrayOrABodyThatIsNoJSONEndsItsItemToo() throws Exception {
		// Two file URLs let a batch run without the service: one body is a JSON array and the
		// other is not JSON.
		File array = File.createTempFile("array", ".json"), text = File.createTempFile("text", ".json");
		Files.write(array.toPath(), "[1,2]".getBytes("UTF-8"));
		Files.write(text.toPath(), "<html>no json</html>".getBytes("UTF-8"));
		final List<Object> got = new ArrayList<>();
		final int[] done = {0};
		AsyncJSONBatchSynchronizer batch = new AsyncJSONBatchSynchronizer();
		// The per-item callback records each delivery as a string; String.valueOf turns a null
		// argument into "null".
		IAsyncJSONCallback item = new IAsyncJSONCallback() {
			@Override public void acceptJSONObject(JSONObject o) { got.add(String.valueOf(o)); }
			@Override public void acceptJSONArray(JSONArray a) { got.add(String.valueOf(a)); }
		};
		batch.addBatchItem(array.toURI().toURL(), item);
		batch.addBatchItem(text.toURI().toURL(), item);
		// Only acceptJSONObject of the completion callback is counted, because that is the method
		// the completion is expected to use.
		batch.runBatch(new IAsyncJSONCallback() {
			@Override public void acceptJSONObject(JSONObject o) { done[0]++; }
			@Override public void acceptJSONArray(JSONArray a) {}
		});
		AppHarness.waitFor("batch", () -> done[0] > 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, done[0]);
		// The array item arrives as "[1,2]", and the non-JSON body still ends its item by
		// delivering null.
		assertTrue(got.contains("[1,2]") && got.contains("null"));
	}
}
