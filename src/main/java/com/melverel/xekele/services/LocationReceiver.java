/*
 * Picks a location from the broadcast, the fresh fix first and the last known one as fallback, and
 * always stores it in ContactManager. Only when the application reports my location is the fix
 * also posted to the web service, on a worker thread, while goAsync keeps the broadcast alive.
 */
package com.melverel.xekele.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.util.DateFormatHelper;
import com.melverel.xekele.webservice.XEKELEWebService;

/**
 * Takes the fix broadcast by <code>RequestLocationService</code> (or, on timeout, the last known
 * one), keeps it as my location and, when the user reports it, sends it to the server.
 */
public class LocationReceiver extends BroadcastReceiver {

	private static final String TAG = "LocationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = intent.getParcelableExtra(RequestLocationService.EXTRA_LOCATION);
		// No fresh fix: the error extra is logged and the last known location is tried instead.
		if (location == null) {
			Log.i(TAG, "error: " + intent.getStringExtra(RequestLocationService.EXTRA_ERROR));
			location = intent.getParcelableExtra(RequestLocationService.EXTRA_LASTKNOW_LOCATION);
		}
		// Neither extra carried a location, so nothing is stored or sent.
		if (location == null)
			return;

		ContactManager.getInstance().updateMyContactLocation(location);

		if (((XEKELEAplication) context.getApplicationContext()).reportMyLocation()) {
			// Copied to a final local so the anonymous task can read it.
			final Location loc = location;
			final PendingResult result = goAsync();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Sends latitude, longitude and the time of the fix, formatted by
					// DateFormatHelper, not the time of sending.
					XEKELEWebService.senLocation(XEKELEAplication.getImei(), loc.getLatitude(), loc.getLongitude(),
							DateFormatHelper.getLocationRegisterDateFormat(loc.getTime()));
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					result.finish();
				}
			}.execute();
		}
	}
}
