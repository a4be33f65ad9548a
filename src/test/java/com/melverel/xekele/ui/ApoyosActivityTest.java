package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.webservice.XEKELEWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApoyosActivityTest {

	private static final String PEER_PHONE = "5523456789";

	/**
	 * The helps map: the peers downloaded from the server get markers; with the camera on my
	 * location, a tap on the peer's marker selects it, and Call dials that peer.
	 */
	@Test
	public void tappedPeerMarkerSelectsThePeerToCall() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ContactManager.getInstance().addMyContact("5512345678");
		new ProfileMannager(host).synchronizeContactsWidthServer(TestXEKELEAplication.IMEI);
		ContactManager.getInstance().updateContactsLocations(
				XEKELEWebService.getContactsLocations(TestXEKELEAplication.IMEI));
		ContactLocation peer = ContactManager.getInstance().getContactLocation(PEER_PHONE);

		ApoyosActivity activity = Robolectric.buildActivity(ApoyosActivity.class).setup().get();
		activity.findViewById(R.id.btn_call).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// My location is the peer's position, so the first fix puts the peer's marker mid-map.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(peer.getLatitude());
		fix.setLongitude(peer.getLongitude());
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		View map = activity.getSupportFragmentManager().findFragmentById(R.id.myMapView).getView();
		float x = map.getWidth() / 2f;
		float y = map.getHeight() / 2f - 10 * activity.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

		activity.findViewById(R.id.btn_call).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + PEER_PHONE, call.getDataString());
	}
}
