package com.melverel.xekele.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateFormatHelperTest {

	@Test
	public void serverDatesRoundTrip() {
		long t = DateFormatHelper.getTimeStamp("2026-03-05 07:08:09");
		assertEquals("2026-03-05 07:08:09", DateFormatHelper.getYYMMDDHHMMSSFormat(t));
		assertEquals("07:08", DateFormatHelper.getTimeReceivedAsString(t));
		assertEquals("2026/03/05 07:08:09", DateFormatHelper.getLocationRegisterDateFormat(t));
		// minute 60 rolls over into the next hour
		assertEquals("2026-03-05 08:00:00", DateFormatHelper.getYYMMDDHHMMSSFormat(2026, 2, 5, 7, 60));
	}

	@Test
	public void unreadableDatesAreRefused() {
		assertEquals(-1, DateFormatHelper.getTimeStamp("2026-03"));
		assertEquals(-1, DateFormatHelper.getTimeStamp("not a date at all!!"));
		assertEquals("2026-3-5", DateFormatHelper.getFormatedDate("2026-3-5"));
	}
}
