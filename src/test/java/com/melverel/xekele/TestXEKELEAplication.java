/*
 * Prepares the device identity and the server address before the real application's onCreate runs
 * under Robolectric. The device id, the server reset and the preference write all come before
 * super.onCreate, so the app starts up already seeing them.
 */
package com.melverel.xekele;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import standin.StandInServer;

/**
 * The host's part under Robolectric: the device's IMEI and the stand-in server, given before the
 * real application starts. The app's own preference points its server at the stand-in.
 */
public class TestXEKELEAplication extends XEKELEAplication {

	public static final String IMEI = "356938035643809";

	@Override
	public void onCreate() {
		shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setDeviceId(IMEI);
		StandInServer server = StandInServer.shared();
		// reset clears the shared server's recorded state whenever an application is created for a
		// test.
		server.reset();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getString(R.string.xekele_server_key), server.xekeleServerUrl()).commit();
		super.onCreate();
	}
}
