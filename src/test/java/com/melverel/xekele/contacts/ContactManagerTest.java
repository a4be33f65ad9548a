package com.melverel.xekele.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.melverel.xekele.tecnicos.ProfileMannager;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

	@Test
	public void peersAreKeyedByPhoneWithoutMeAndGetTheirDownloadedPosition() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new ProfileMannager(app).savePeers(new JSONArray("["
				+ "{\"ID_USUARIO\":\"7\",\"USERNAME\":\"jperez\",\"EMAIL\":\"j@x.example\",\"NUMERO\":\"5512345678\"},"
				+ "{\"ID_USUARIO\":\"8\",\"USERNAME\":\"mgarcia\",\"EMAIL\":\"m@x.example\",\"NUMERO\":\"55-2345-6789\"}]"));
		ContactManager cm = ContactManager.getInstance();
		cm.shutdown();
		cm.addMyContact("5512345678");
		cm.readPhoneContacts(app);

		Map<String, Contact> all = cm.getAllContacts();
		assertEquals(1, all.size());
		assertEquals("mgarcia", all.get("5523456789").getName());

		// positions come keyed by user id, as XEKELEWebService.getContactsLocations maps them
		ContactLatlng latlng = new ObjectMapper().readValue(
				"{\"id_usuario\":\"8\",\"latitud\":19.4284,\"longitud\":-99.162,\"fecha\":1768900500000}",
				ContactLatlng.class);
		Map<String, ContactLatlng> byUser = new HashMap<String, ContactLatlng>();
		byUser.put(latlng.getId_usuario(), latlng);
		cm.updateContactsLocations(byUser);
		ContactLocation loc = cm.getContactLocation("5523456789");
		assertEquals(19.4284, loc.getLatitude(), 0);
		assertEquals(-99.162, loc.getLongitude(), 0);
		assertEquals(0, loc.getAltitude(), 0);
		assertEquals(1768900500000L, loc.getTime());
		assertNull(cm.getContactLocation("5512345678"));
		cm.shutdown();
	}
}
