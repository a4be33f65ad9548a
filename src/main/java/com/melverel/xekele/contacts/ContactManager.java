/*
 * Keeps all contact state in one singleton whose methods all lock the instance: the contacts
 * loaded from the peers table, the technician's own contact, and the last known positions.
 * readPhoneContacts fills the contacts map and addMyContact keeps the technician's own number out
 * of it. updateContactsLocations turns positions keyed by user id into entries keyed by phone.
 */
package com.melverel.xekele.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.melverel.xekele.provider.XEKELEDataBaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide register of the technician's contacts (the peers table, keyed by phone number),
 * of the technician's own contact and of the last known position of each of them.
 */
public class ContactManager {

	private static final String TAG = "ContactManager";
	private static ContactManager instance = null;

	/**
	 * Keyed by the stripped phone number.
	 */
	private Map<String, Contact> contacts = new HashMap<String, Contact>();
	private Map<String, ContactLocation> locations = new HashMap<String, ContactLocation>();
	private Contact myContact = null;
	/**
	 * Starts as the unknown sentinel, so getMyContactLocation never returns null.
	 */
	private ContactLocation myLocation = new ContactLocation();

	protected ContactManager() { }

	public static synchronized ContactManager getInstance() {
		if (instance == null)
			instance = new ContactManager();
		return instance;
	}

	/**
	 * Loads the peers table. Rows without a phone and the row of my own phone are left out.
	 */
	public synchronized void readPhoneContacts(Context ctx) {
		XEKELEDataBaseHelper dbh = new XEKELEDataBaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		if (db != null) {
			try {
				String[] cols = { "id", "name", "email", "phone" };
				Cursor c = db.query("peers", cols, null, null, null, null, null);
				if (c.moveToFirst()) {
					do {
						// stripSeparators removes formatting such as spaces and dashes, so "12-34
						// 56" is stored under "123456". Lookups must use that same stripped form.
						String phone = PhoneNumberUtils.stripSeparators(c.getString(3));
						// While myContact is still null the own-number check never applies, so a
						// load run before addMyContact keeps the technician's own row until
						// addMyContact removes it.
						if (phone == null || phone.length() == 0
								|| (myContact != null && phone.equals(myContact.getPhoneNumber())))
							continue;
						Contact contact = new Contact();
						contact.setId(c.getString(0));
						contact.setName(c.getString(1));
						contact.setEmail(c.getString(2));
						contact.setPhoneNumber(phone);
						// The map is never cleared here. Two rows with the same stripped phone
						// leave the later one, and a reload keeps entries from earlier loads.
						contacts.put(phone, contact);
					} while (c.moveToNext());
				}
				c.close();
				Log.i(TAG, "Contacts loaded: " + contacts.size());
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Forgets the loaded contacts; my own contact and the known positions stay.
	 */
	public synchronized void shutdown() {
		contacts.clear();
	}

	/**
	 * A copy of the contacts by phone number, without my own contact.
	 */
	public synchronized Map<String, Contact> getAllContacts() {
		return new HashMap<String, Contact>(contacts);
	}

	public synchronized Contact getContact(String phone) {
		return contacts.get(phone);
	}

	public synchronized Contact getMyContact() {
		return myContact;
	}

	/**
	 * addMyContact and readPhoneContacts can run in either order and the technician's own number
	 * still ends up outside the map, provided both use the same string form.
	 */
	public synchronized void addMyContact(String phone) {
		myContact = new Contact();
		myContact.setPhoneNumber(phone);
		contacts.remove(phone);
	}

	public synchronized ContactLocation getMyContactLocation() {
		return myLocation;
	}

	public synchronized void updateMyContactLocation(Location location) {
		// Location's copy constructor copies the fix, so later changes to the passed Location do
		// not reach myLocation.
		myLocation = new ContactLocation(location);
	}

	/**
	 * Null while no position of that contact is known.
	 */
	public synchronized ContactLocation getContactLocation(String phone) {
		return locations.get(phone);
	}

	/**
	 * Stores the downloaded positions, keyed by user id as XEKELEWebService.getContactsLocations
	 * returns them, under the phone number of the contact with that id.
	 */
	public synchronized void updateContactsLocations(Map<String, ContactLatlng> latlngs) {
		// Walks the loaded contacts, not the download. A position whose id matches no loaded
		// contact is dropped, and existing entries are replaced or kept but never removed. After
		// shutdown the map is empty, so nothing is stored.
		for (Map.Entry<String, Contact> entry : contacts.entrySet()) {
			ContactLatlng latlng = latlngs.get(entry.getValue().getId());
			if (latlng != null)
				locations.put(entry.getKey(), new ContactLocation(latlng));
		}
	}
}
