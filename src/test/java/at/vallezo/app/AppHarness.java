package at.vallezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import at.vallezo.app.datahelper.HighlightDataHelper;

import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.service.ProgrammeService;

/**
 * Starts the app as Android does (launcher activity Loading, then ValleZoMain) against the
 * programme service stand-in, reached through the JVM's proxy settings.
 */
public final class AppHarness {
	private static ProgrammeService service;

	private AppHarness() {
	}

	public static synchronized ProgrammeService service() {
		if (service == null) {
			service = ProgrammeService.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(service.port()));
		}
		return service;
	}

	/** Loading hands over to ValleZoMain, which is then created with the intent it started. */
	public static ValleZoMain launch() {
		service();
		// The days a test computes and the ones the app shows must agree: start clear of midnight.
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		long untilMidnight = midnight.getTimeInMillis() - System.currentTimeMillis();
		if (untilMidnight < 60000)
			pause(untilMidnight + 1000);
		// An earlier test's requests still in flight would answer into this app's singletons: wait
		// until the pool has been quiet for a while (a task being handed to a new thread shows
		// neither as active nor as queued for a moment).
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final long[] quietSince = {0};
		waitFor("earlier requests", () -> {
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
				quietSince[0] = 0;
			else if (quietSince[0] == 0)
				quietSince[0] = System.currentTimeMillis();
			return quietSince[0] > 0 && System.currentTimeMillis() - quietSince[0] > 300;
		});
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		Intent next = shadowOf(loading).getNextStartedActivity();
		return Robolectric.buildActivity(ValleZoMain.class, next).setup().get();
	}

	/** Launches and waits until Home is shown, the splash is gone and the highlights are in. */
	public static ValleZoMain startHome() {
		final ValleZoMain main = launch();
		waitFor("Home", () -> main.pageManager.getCurrentPage() == ValleZoMain.HOME
				&& !main.progressDialog.isShowing() && HighlightDataHelper.getInstance().getHighlights().size() > 0);
		return main;
	}

	/** Runs the main looper (AsyncTask results are posted to it) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			pause(20);
		}
		fail("timed out waiting for " + what);
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Like waitFor, but also runs the looper's clock and draws the window as frames do: a smooth
	 * scroll moves on only in computeScroll, which drawing calls.
	 */
	public static void animateUntil(Activity activity, String what, BooleanSupplier condition) {
		Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.getWindow().getDecorView().draw(frame);
			return condition.getAsBoolean();
		});
	}

	public static String text(View root, int id) {
		TextView tv = (TextView) root.findViewById(id);
		return tv == null || tv.getText() == null ? "" : tv.getText().toString();
	}
}
