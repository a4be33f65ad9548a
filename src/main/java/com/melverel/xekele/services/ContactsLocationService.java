/*
 * On each broadcast, fetches every contact's latest position from the web service for this
 * device's IMEI and hands the map to the shared ContactManager. The receiver stays alive past
 * onReceive through goAsync, and the pending result is finished only after the update has been
 * applied.
 */
package com.melverel.xekele.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactLatlng;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.Map;

/**
 * Downloads the latest position of each contact and keeps it in <code>ContactManager</code> for
 * the helps map. A receiver, as both alarms that reach it (XEKELEAplication's and
 * <code>ContactsLocationsPoller</code>'s) are broadcasts; the download runs off the main thread.
 */
public class ContactsLocationService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// goAsync must be called inside onReceive; the returned result keeps the broadcast open
		// until finish is called in onPostExecute.
		final PendingResult result = goAsync();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the AsyncTask worker thread, so both the network call and the
				// ContactManager update stay off the main thread.
				Map<String, ContactLatlng> locations = XEKELEWebService.getContactsLocations(XEKELEAplication.getImei());
				ContactManager.getInstance().updateContactsLocations(locations);
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				result.finish();
			}
		}.execute();
	}
}
