/*
 * Calls XEKELEWebService's static methods directly. The requests go to whatever
 * XEKELEAplication.server holds. The server-down test swaps that shared static for a closed port
 * and restores it in a finally block, so a failing assertion cannot leave it changed for other
 * tests.
 */
package com.melverel.xekele.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.TasksResponse;
import com.melverel.xekele.tasks.Task;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * XEKELEWebService against the running stand-in server (started and reset by the test application):
 * the task download's parse and the error paths. The other exchanges are tested through their jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class XEKELEWebServiceTest {

	private static final String IMEI = TestXEKELEAplication.IMEI;

	/**
	 * Keys the tasks by id so the checks do not depend on their order. With a repeated id, the
	 * last task wins.
	 */
	private static Map<Integer, Task> byId(TasksResponse response) {
		Map<Integer, Task> tasks = new HashMap<Integer, Task>();
		for (Task t : response.getTasks())
			tasks.put(t.getId(), t);
		return tasks;
	}

	@Test
	public void taskDownloadIsParsedIntoTasks() {
		long now = System.currentTimeMillis();
		TasksResponse response = XEKELEWebService.downloadTasks(IMEI);

		assertEquals("OK", response.getStatus());
		Map<Integer, Task> tasks = byId(response);
		assertEquals(3, tasks.size());
		Task t = tasks.get(101);
		assertEquals(Task.state_asigned, t.getState());
		assertEquals(Task.priority_high, t.getPriority());
		assertEquals("D-001", t.getdestinyId());
		assertEquals("Bodega Centro", t.getAddress());
		// The 1e-9 delta only allows for double rounding in the parse.
		assertEquals(19.434, t.getLatitude(), 1e-9);
		// FECHA_PROG "/Date(ms)/" gives the due date; the seed puts task 101 a day ahead
		assertTrue(t.getDueDate() > now + 20 * 3600000L);
		// Between 20 and 30 hours ahead brackets a day ahead, with room for time-zone and clock
		// differences in the parse.
		assertTrue(t.getDueDate() < now + 30 * 3600000L);
	}

	@Test
	public void headerStatusOtherThanOkGivesNoTasks() {
		TasksResponse response = XEKELEWebService.downloadTasks("000000000000000");

		assertNotNull(response);
		assertFalse("OK".equalsIgnoreCase(response.getStatus()));
		// A non-OK header still gives a response object, but its task list is null rather than
		// empty.
		assertNull(response.getTasks());
	}

	@Test
	public void serverDownGivesNull() throws Exception {
		// Port 0 lets the system pick a free port. Closing the socket then leaves nothing
		// listening there, so connections are refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		String server = XEKELEAplication.server;
		XEKELEAplication.server = "http://127.0.0.1:" + closedPort + "/api/index";
		try {
			assertNull(XEKELEWebService.downloadTasks(IMEI));
			// A failed connection makes both calls return null instead of throwing.
			assertNull(XEKELEWebService.changeTaskDueDate(IMEI, 101, System.currentTimeMillis()));
		}
		finally {
			XEKELEAplication.server = server;
		}
	}
}
