package com.melverel.xekele.visits;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisitsMannagerTest {

	@Test
	public void offlineVisitsQueueNewestFirstUntilSent() {
		Context ctx = RuntimeEnvironment.getApplication();
		VisitsMannager queue = VisitsMannager.getInstance();
		for (String code : new String[] { "D-001", "D-002" }) {
			Visit v = new Visit();
			v.destinationCode = code;
			v.latitude = 19.43;
			v.registeredDate = "01/20/2026 09:00:00";
			queue.add(ctx, v);
		}
		assertEquals(2, queue.getUnsynchroniceCount(ctx));
		List<Visit> all = queue.getAll(ctx);
		assertEquals("D-002", all.get(0).destinationCode);
		assertEquals(19.43, all.get(1).latitude, 0);

		queue.remove(ctx, all.get(0));
		assertEquals(1, queue.getUnsynchroniceCount(ctx));
		assertEquals("D-001", queue.getAll(ctx).get(0).destinationCode);
	}
}
