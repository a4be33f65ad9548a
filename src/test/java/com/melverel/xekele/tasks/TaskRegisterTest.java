/*
 * Checks TaskRegister's date, state, priority and text queries against tasks it saved itself.
 * task() builds a task whose destination address is the text that filters search, and ids()
 * reduces a result list to task ids in order, so each assertion checks both membership and order.
 * Due dates are set relative to local midnight, and awayFromMidnight keeps "today" fixed for the
 * whole test.
 */
package com.melverel.xekele.tasks;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.melverel.xekele.provider.XEKELEDataBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskRegisterTest {

	private static final long HOUR = 3600000L;
	private TaskRegister reg;

	@Before
	public void setUp() {
		reg = new TaskRegister(RuntimeEnvironment.getApplication());
	}

	private static Task task(int id, int state, int priority, long due, String address) {
		return new Task(id, new Destiny("D-" + id, address, 19.43, -99.13), "task " + id, priority,
				1000L * id, state, "", due, 0);
	}

	private static List<Integer> ids(List<Task> tasks) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Task t : tasks)
			ids.add(t.getId());
		return ids;
	}

	/** A run about to cross midnight would see two "todays": it starts after midnight instead. */
	public static void awayFromMidnight() throws InterruptedException {
		Calendar c = Calendar.getInstance();
		// Sleeps only in the last minute of the day, until one second past midnight: at 23:59:40
		// it sleeps 61 - 40 = 21 s.
		if (c.get(Calendar.HOUR_OF_DAY) == 23 && c.get(Calendar.MINUTE) == 59)
			Thread.sleep((61 - c.get(Calendar.SECOND)) * 1000L);
	}

	@Test
	public void dueDateQueriesCompareNumbers() throws Exception {
		awayFromMidnight();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long midnight = c.getTimeInMillis();
		// Due at noon today, so it is in today's list whatever the time of the run.
		reg.saveTask(task(1, Task.state_asigned, Task.priority_low, midnight + 12 * HOUR, "a"));
		// Due one hour before today's midnight, which is always before now, so it is overdue but
		// not today's.
		reg.saveTask(task(2, Task.state_asigned, Task.priority_low, midnight - HOUR, "b"));
		// Due 30 hours after midnight, at 06:00 tomorrow: neither today's nor overdue.
		reg.saveTask(task(3, Task.state_asigned, Task.priority_low, midnight + 30 * HOUR, "c"));
		reg.saveTask(task(4, Task.state_asigned, Task.priority_low, Task.unSetDueDate, "d"));

		assertEquals(List.of(1), ids(reg.getTasksForToday()));
		assertEquals(List.of(4), ids(reg.getNoProgramerTasks()));
		// overdue: assigned, planned, due before now
		assertEquals(true, ids(reg.getUnCompletedTasks()).contains(2));
		assertEquals(false, ids(reg.getUnCompletedTasks()).contains(3));
		assertEquals(false, ids(reg.getUnCompletedTasks()).contains(4));
	}

	@Test
	public void filtersSelectStateOrPriorityWithinIdsAndText() {
		reg.saveTask(task(1, Task.state_asigned, Task.priority_high, Task.unSetDueDate, "Norte 1"));
		reg.saveTask(task(2, Task.state_acepted, Task.priority_low, Task.unSetDueDate, "Calle Sur 2"));
		reg.saveTask(task(3, Task.state_acepted, Task.priority_high, Task.unSetDueDate, "Norte 3"));
		// state 1 (undefined) is never written
		reg.saveTask(task(4, Task.state_undefine, Task.priority_high, Task.unSetDueDate, "Norte 4"));

		// The order code combines the field and the direction. byPriorityAsc puts low priority
		// before high, as the [2, 3] result shows.
		int byPriorityAsc = TaskRegister.order_by_priority * 2 + TaskRegister.order_asc;
		// filter 2 is state accepted, filter 12 is priority high
		assertEquals(List.of(2, 3), ids(reg.getTasks(null, 2, byPriorityAsc)));
		// Both high-priority tasks, 1 and 3, are returned with 3 first under the code one above
		// byPriorityAsc.
		assertEquals(List.of(3, 1), ids(reg.getTasks(null, 12, byPriorityAsc + 1)));
		assertEquals(List.of(2), ids(reg.getTasks("Sur", 2, byPriorityAsc)));
		// The id list limits the search before the state filter: of tasks 1 and 3, only 3 is
		// accepted.
		assertEquals(List.of(3), ids(reg.getTasks(new int[] { 1, 3 }, null, 2, byPriorityAsc)));
		assertEquals(List.of(1), ids(reg.getTasks(new int[] { 1, 2 }, "Norte", 12, byPriorityAsc)));
		// Three tasks are counted, because task 4 with state 1 was not written. Task 1 is the only
		// one assigned.
		assertEquals(3, reg.getTotalTasks());
		assertEquals(1, reg.getTotalAsignedTasks());
	}

	@Test
	public void completedTaskKeepsItsDoneDateWhenDownloadedAgain() {
		Task t = task(5, Task.state_acepted, Task.priority_low, Task.unSetDueDate, "x");
		reg.saveTask(t);
		t.setState(Task.state_done);
		reg.saveTask(t);
		// the next download brings it back done, without a done date
		reg.saveTask(task(5, Task.state_done, Task.priority_low, Task.unSetDueDate, "x"));
		assertEquals(List.of(5), ids(reg.getCompletedTasks()));

		// done longer ago than the expiry window (7 days): counted, no longer listed
		Task old = task(6, Task.state_acepted, Task.priority_low, Task.unSetDueDate, "y");
		old.setState(Task.state_done);
		reg.saveTask(old);
		SQLiteDatabase db = new XEKELEDataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Moves task 6's done date back 8 days, past the 7-day window. It drops out of the list
		// but still counts, so the total is 2.
		db.execSQL("update tasks set done_date=? where id=?", new Object[] { System.currentTimeMillis() - 8 * 24 * HOUR, 6 });
		db.close();
		assertEquals(List.of(5), ids(reg.getCompletedTasks()));
		assertEquals(2, reg.getTotalCompletedTasks());
	}
}
