/*
 * Formats one fixed local time three ways and checks that the hour 17 stays 17 rather than 05.
 */
package com.melverel.xekele.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateFormatHelperTest {

	/** The formats sent (due date, location) and shown (today list, messages) keep a 24-hour clock. */
	@Test
	public void sentAndShownTimesAreOnA24HourClock() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and every field not set next, so the expected strings
		// are exact.
		c.clear();
		c.set(2026, Calendar.MARCH, 5, 17, 8, 9);
		long t = c.getTimeInMillis();
		assertEquals("2026-03-05 17:08:09", DateFormatHelper.getYYMMDDHHMMSSFormat(t));
		assertEquals("2026/03/05 17:08:09", DateFormatHelper.getLocationRegisterDateFormat(t));
		assertEquals("17:08", DateFormatHelper.getTimeReceivedAsString(t));
	}
}
