package at.vallezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		Intent next = shadowOf(loading).getNextStartedActivity();
		return Robolectric.buildActivity(ValleZoMain.class, next).setup().get();
	}

	/** Launches and waits until Home shows the top highlight with its time. */
	public static ValleZoMain startHome() {
		final ValleZoMain main = launch();
		waitFor("Home", () -> main.pageManager.getCurrentPage() == ValleZoMain.HOME
				&& text(main.main, R.id.TimeHour).length() > 0);
		return main;
	}

	/** Runs the main looper (AsyncTask results are posted to it) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	public static String text(View root, int id) {
		TextView tv = (TextView) root.findViewById(id);
		return tv == null || tv.getText() == null ? "" : tv.getText().toString();
	}
}
