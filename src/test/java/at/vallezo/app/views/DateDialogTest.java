package at.vallezo.app.views;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import at.vallezo.app.AppHarness;
import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateDialogTest {
	private Date date;
	private int station;

	/** Today plus days at that hour (24 = midnight that ends the day). */
	private static Date day(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private int col(DateDialog d, int id) {
		return ((ColumnSpinner) d.findViewById(id)).getSelection();
	}

	private void ok(DateDialog d) {
		d.show();
		d.findViewById(R.id.OKButton).performClick();
	}

	@Test
	public void handsOnTheChosenDayHourAndStation() {
		ValleZoMain main = AppHarness.startHome();
		DateDialog d = new DateDialog(main);
		d.setOnSelectListener((dt, st) -> {
			date = dt;
			station = st;
		});

		// a time of the coming week and a station come back as they were set
		d.setSelection(day(2, 8), 5);
		ok(d);
		assertEquals(day(2, 8), date);
		assertEquals(5, station);

		// midnight is the hour column's "24 Uhr" of the day before and comes back unchanged
		d.setSelection(day(3, 0), -1);
		assertEquals(2, col(d, R.id.colSpinner1));
		assertEquals(23, col(d, R.id.colSpinner2));
		ok(d);
		assertEquals(day(3, 0), date);
		assertEquals(-1, station);
		((ColumnSpinner) d.findViewById(R.id.colSpinner1)).setSelection(1);
		((ColumnSpinner) d.findViewById(R.id.colSpinner2)).setSelection(23);
		ok(d);
		assertEquals(day(2, 0), date);

		// a station the list does not hold keeps the station column; a date outside the week
		// falls back to today 1 Uhr
		d.setSelection(day(1, 10), 3);
		d.setSelection(day(8, 10), 99);
		ok(d);
		assertEquals(day(0, 1), date);
		assertEquals(3, station);
		d.setSelection(day(-1, 10), -1);
		ok(d);
		assertEquals(day(0, 1), date);
		assertEquals(-1, station);

		// a drag whose down went to a row: the column takes it over and settles on release
		d.setSelection(day(2, 8), -1);
		SteppedScrollView days = (SteppedScrollView) d.findViewById(R.id.colSpinner1).findViewById(R.id.SteppedScrollView);
		long t = SystemClock.uptimeMillis();
		days.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 30, 0));
		days.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 30, 0));
		assertEquals(0, col(d, R.id.colSpinner1));
	}
}
