/*
 * Checks that ContactManager turns the peers that ProfileMannager stores into a map keyed by
 * digits-only phone numbers, leaving out the number given as the user's own. Of the two peers
 * saved, one has the same number as addMyContact, so one entry is expected. The other's
 * "55-2345-6789" is expected under the key "5523456789".
 */
package com.melverel.xekele.contacts;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melverel.xekele.tecnicos.ProfileMannager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

	/** Peers are keyed by their phone without separators; my own phone is left out. */
	@Test
	public void peersAreKeyedByPhoneWithoutMe() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new ProfileMannager(app).savePeers(new JSONArray("["
				+ "{\"ID_USUARIO\":\"7\",\"USERNAME\":\"jperez\",\"EMAIL\":\"j@x.example\",\"NUMERO\":\"5512345678\"},"
				+ "{\"ID_USUARIO\":\"8\",\"USERNAME\":\"mgarcia\",\"EMAIL\":\"m@x.example\",\"NUMERO\":\"55-2345-6789\"}]"));
		ContactManager cm = ContactManager.getInstance();
		// The singleton is shut down before it is filled and again at the end, so the assertions
		// see only what this test adds.
		cm.shutdown();
		cm.addMyContact("5512345678");
		cm.readPhoneContacts(app);

		Map<String, Contact> all = cm.getAllContacts();
		assertEquals(1, all.size());
		assertEquals("mgarcia", all.get("5523456789").getName());
		cm.shutdown();
	}
}
