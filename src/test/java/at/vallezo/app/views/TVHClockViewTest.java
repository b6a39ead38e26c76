package at.vallezo.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One timer ticks every clock at the full minute; a clock without a parent leaves. */
@RunWith(RobolectricTestRunner.class)
public class TVHClockViewTest {

	private static void minute() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void shownClocksTickAndTheTimerStopsWithoutClocks() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout parent = new FrameLayout(context);
		new TVHClockView(context); // never shown, left ahead of the others
		TVHClockView first = new TVHClockView(context), second = new TVHClockView(context);
		parent.addView(first);
		parent.addView(second);
		first.setText("");
		second.setText("");
		minute();
		assertTrue(first.getText().toString().matches("\\d\\d:\\d\\d"));
		assertTrue(second.getText().toString().matches("\\d\\d:\\d\\d"));

		// with no clock shown the timer stops; a new clock starts it again
		parent.removeAllViews();
		minute();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		TVHClockView again = new TVHClockView(context);
		parent.addView(again);
		again.setText("");
		minute();
		assertTrue(again.getText().toString().matches("\\d\\d:\\d\\d"));
	}
}
