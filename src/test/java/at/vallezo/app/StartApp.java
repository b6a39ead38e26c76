/*
 * Waits for Home's highlight list, then prints the top highlight's title with its hour and minute,
 * and the "t" field of the first five list items (or fewer) that are JSONObjects. It then draws
 * the window's decor view into an ARGB bitmap and saves it as a PNG.
 */
package at.vallezo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the app against the programme
 * service stand-in, prints what Home shows and writes a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		final ValleZoMain main = AppHarness.startHome();
		final ListView list = (ListView) main.main.findViewById(R.id.List);
		AppHarness.waitFor("highlights", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		System.out.println("Home: top highlight \"" + AppHarness.text(main.main, R.id.HighlightTitle) + "\" at "
				+ AppHarness.text(main.main, R.id.TimeHour) + ":" + AppHarness.text(main.main, R.id.TimeMinutes));
		for (int i = 0; i < Math.min(5, list.getAdapter().getCount()); i++) {
			Object item = list.getAdapter().getItem(i);
			// Items that are not JSONObjects are skipped, so fewer than five lines may be printed.
			if (item instanceof JSONObject)
				System.out.println("Highlight: " + ((JSONObject) item).getString("t"));
		}
		View decor = main.getWindow().getDecorView();
		// The class's NATIVE graphics mode makes draw produce real pixels; the size is taken from
		// the decor view as it was laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException if the target folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}
}
