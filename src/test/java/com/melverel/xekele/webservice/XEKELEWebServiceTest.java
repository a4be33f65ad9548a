package com.melverel.xekele.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.response.CreateDestinationResponse;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.SearchDestinationsResponse;
import com.melverel.xekele.response.TasksResponse;
import com.melverel.xekele.response.UpdateTaskStatusResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * XEKELEWebService against the running stand-in server (started and reset by the test application).
 */
@RunWith(RobolectricTestRunner.class)
public class XEKELEWebServiceTest {

	private static final String IMEI = TestXEKELEAplication.IMEI;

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
		assertEquals(19.434, t.getLatitude(), 1e-9);
		// FECHA_PROG "/Date(ms)/" gives the due date; the seed puts task 101 a day ahead
		assertTrue(t.getDueDate() > now + 20 * 3600000L);
		assertTrue(t.getDueDate() < now + 30 * 3600000L);
	}

	@Test
	public void statusUpdateIsSeenByTheNextDownload() {
		Map<Integer, Task> before = byId(XEKELEWebService.downloadTasks(IMEI));

		UpdateTaskStatusResponse done = XEKELEWebService.updateTaskStatus(before.get(102), Task.state_done, IMEI);
		assertEquals(UpdateTaskStatusResponse.SUCESSFULL, done.result);
		XEKELEWebService.updateTaskStatus(before.get(103), Task.state_undefine, IMEI);

		Map<Integer, Task> after = byId(XEKELEWebService.downloadTasks(IMEI));
		assertEquals(Task.state_done, after.get(102).getState());
		// states outside 2..8 are left out of the download
		assertFalse(after.containsKey(103));
		assertEquals(2, after.size());
	}

	@Test
	public void headerStatusOtherThanOkGivesNoTasks() {
		TasksResponse response = XEKELEWebService.downloadTasks("000000000000000");

		assertNotNull(response);
		assertFalse("OK".equalsIgnoreCase(response.getStatus()));
		assertNull(response.getTasks());
	}

	@Test
	public void serverDownGivesNull() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		String server = XEKELEAplication.server;
		XEKELEAplication.server = "http://127.0.0.1:" + closedPort + "/api/index";
		try {
			assertNull(XEKELEWebService.downloadTasks(IMEI));
			assertNull(XEKELEWebService.changeTaskDueDate(IMEI, 101, System.currentTimeMillis()));
		}
		finally {
			XEKELEAplication.server = server;
		}
	}

	@Test
	public void createdDestinationIsFoundBySearch() {
		Destination d = new Destination();
		d.imei = IMEI;
		d.code = "D-900";
		d.name = "Taller Norte";
		d.companyCode = "XK100";
		d.latitude = 19.45;
		d.longitude = -99.14;

		CreateDestinationResponse created = XEKELEWebService.createDestination(d);
		assertTrue(created.result > 0);

		SearchDestinationsResponse found = XEKELEWebService.searchDestinations("norte", "XK100");
		assertEquals(1, found.count);
		Destination result = found.results.get(0);
		assertEquals(String.valueOf(created.result), result.id);
		assertEquals("D-900", result.code);
		assertEquals(19.45, result.latitude, 1e-9);
		assertEquals(0, XEKELEWebService.searchDestinations("norte", "ZZ999").count);
	}

	@Test
	public void uploadedPhotoIsServedByThePhotoHost() throws Exception {
		byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4k2aMFTEMLQkABhVZQTjbH5MAAAAASUVORK5CYII=");

		UploadDestinationPhotoResponse uploaded = XEKELEWebService.uploadDestinationPhoto("2", Base64.encodeBytes(png));
		assertFalse("-1".equals(uploaded.result) || "-2".equals(uploaded.result));

		DestinationPhotosResponse.Photo photo = null;
		for (DestinationPhotosResponse.Photo p : XEKELEWebService.getDestinationsPhotos("2").result)
			if (p.id.equals(uploaded.result)) photo = p;
		assertEquals(uploaded.path, photo.path);

		HttpURLConnection connection = (HttpURLConnection) new URL(photo.toString()).openConnection();
		InputStream in = connection.getInputStream();
		byte[] served = in.readAllBytes();
		in.close();
		assertArrayEquals(png, served);
	}

	@Test
	public void licenceIsRefused() {
		assertEquals(0, XEKELEWebService.getUserlicence(IMEI).getResult());
	}

	@Test
	public void reverseGeocodingGivesTheNearestPlaceOrNull() throws Exception {
		Location near = new Location("gps");
		near.setLatitude(19.4269);
		near.setLongitude(-99.1675);
		JSONObject place = XEKELEWebService.getAddress(near);
		assertTrue(place.getString("formatted_address").startsWith("Paseo de la Reforma 222"));

		Location far = new Location("gps");
		far.setLatitude(40.0);
		far.setLongitude(-3.7);
		assertNull(XEKELEWebService.getAddress(far));
	}
}
