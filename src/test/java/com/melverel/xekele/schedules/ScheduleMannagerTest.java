/*
 * Checks that ScheduleMannager keeps offline schedule marks in the order they were added and drops
 * a mark once it is removed. Two marks for one destination are added, with action 1 and then
 * action 2. They are read back in that order with the id, date and coordinates unchanged. After
 * the first is removed, only the second remains.
 */
package com.melverel.xekele.schedules;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleMannagerTest {

	/**
	 * Builds an unsent mark. All fields but action, code and date are fixed, so round-trip checks
	 * compare known values.
	 */
	private static Schedule mark(int action, String code, String date) {
		Schedule s = new Schedule();
		s.action = action;
		s.destinationCode = code;
		s.latitude = 19.4326;
		s.longitude = -99.1332;
		s.registeredDate = date;
		return s;
	}

	@Test
	public void offlineMarksQueueInOrderUntilSent() {
		Context ctx = RuntimeEnvironment.getApplication();
		ScheduleMannager queue = ScheduleMannager.getInstance();
		Schedule in = queue.add(ctx, mark(1, "D-001", "01/20/2026 09:00:00"));
		queue.add(ctx, mark(2, "D-001", "01/20/2026 18:00:00"));
		assertEquals(2, queue.getUnsynchroniceCount(ctx));

		List<Schedule> all = queue.getAll(ctx);
		assertEquals(in.id, all.get(0).id);
		assertEquals(1, all.get(0).action);
		assertEquals(2, all.get(1).action);
		assertEquals("01/20/2026 18:00:00", all.get(1).registeredDate);
		// A delta of 0 requires the longitude to come back exactly as stored.
		assertEquals(-99.1332, all.get(1).longitude, 0);

		queue.remove(ctx, all.get(0));
		assertEquals(1, queue.getUnsynchroniceCount(ctx));
		assertEquals(2, queue.getAll(ctx).get(0).action);
	}
}
