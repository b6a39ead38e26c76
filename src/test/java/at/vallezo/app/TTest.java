package at.vallezo.app;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTest {
	private static Date at(int day, int hour, int minute, int second) {
		return new GregorianCalendar(2024, Calendar.MARCH, day, hour, minute, second).getTime();
	}

	@Test
	public void answerDatesParsedAndQueryDatesWritten() {
		// answers: "/Date(" + ms + zone offset + ")/", the offset is not applied
		assertEquals(1709647629000L, T.parseApiDate("/Date(1709647629000+0100)/").getTime());
		assertEquals(1709647629000L, T.parseApiDate("/Date(1709647629000-0500)/").getTime());

		// queries: dd.MM.yyyy kk:mm:ss in the device's zone
		assertEquals("05.03.2024 14:07:09", T.getApiDate(at(5, 14, 7, 9)));
		assertEquals("31.03.2024 23:59:59", T.getApiDate(at(31, 23, 59, 59)));
		// Android's DateFormat writes "kk" like "HH": midnight is hour 00 of the new day (not 24 of
		// the day before), so the service reads the day that starts there
		assertEquals("06.03.2024 00:00:00", T.getApiDate(at(6, 0, 0, 0)));
	}
}
