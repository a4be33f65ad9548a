/*
 * Shows a Google map with one marker for each contact whose stored location is usable, and offers
 * call, email and SMS actions for the contact chosen by tapping a marker. Markers are built once
 * in onCreate from ContactManager; each marker's title holds the contact id, which the click
 * listener matches against the contacts vector to set contactoActual. The map centres on the
 * device's position at the first location fix only. Every button handler checks contactoActual
 * first and shows an error toast when no contact is selected.
 */
package com.melverel.xekele.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melverel.xekele.R;
import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ApoyosActivity extends FragmentActivity implements GoogleMap.OnMyLocationChangeListener {

	/**
	 * Counts location updates; only the first, at zero, moves the camera.
	 */
	private int cambios = 0;

	//variable mantiene el contacto seleccionado
	private Contact contactoActual = null;

	private ImageView btnCall;
	private ImageView btnSearch;
	private ImageView btnSendEmail;
	private ImageView btnSendSMS;

	public static final int CHAT_ACTIVITY_CLOSED = 777;

	private AlphaAnimation backDissolve;

	public static final String ID_ACTIVITY_PENDING_RESULT = "ID_ACTIVITY_PENDING_RESULT";

	//Encargado de manejar la informacion de los marcadores en el mapa
	private Map<String, ContactLayoutData> contactPositionMap;

	/**
	 * Holds only contacts that received a marker, which are the only ones the click listener can
	 * select.
	 */
	private Vector<Contact> contacts;

	//variable mantiene el package de todo nuestro mapa
	private GoogleMap mapa;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.helps);

		this.contactPositionMap = new HashMap<String, ContactLayoutData>();

		SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.myMapView);
		this.mapa = mf.getMap();

		this.mapa.setMyLocationEnabled(true);
		// The listener is registered before markers are added, so the first fix may arrive at any
		// point after onCreate.
		this.mapa.setOnMyLocationChangeListener(this);

		this.mapa.setOnMarkerClickListener(getMarkerClickListener());

		contacts = new Vector<Contact>();

		// initializeContactList needs mapa already set, because it adds markers to it.
		initializeContactList();
		initUI();

	}

	public GoogleMap.OnMarkerClickListener getMarkerClickListener() {
		return new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				// The info window is shown by hand because returning true below consumes the tap,
				// which suppresses the map's default behaviour of opening it and moving the
				// camera.
				marker.showInfoWindow();

				// Cleared first, so a marker whose title matches no contact leaves nothing
				// selected; the loop does not break, so with duplicate ids the last match wins.
				contactoActual = null;
				for (Contact c : contacts) {
					// The title was set to the contact id when the marker was created in
					// initializeContactList.
					if (marker.getTitle().equals(c.getId())) {
						contactoActual = c;
						Log.i("CONTACT", contactoActual.getName());
					}
				}

				return true;
			}
		};
	}

	private void initUI() {

		btnCall = (ImageView) findViewById(R.id.btn_call);
		btnSearch = (ImageView) findViewById(R.id.btn_search);
		btnSendEmail = (ImageView) findViewById(R.id.btn_send_email);
		btnSendSMS = (ImageView) findViewById(R.id.btn_send_sms);

		asignarEventos();

	}

	private void asignarEventos() {

		this.btnCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (contactoActual != null) {
					callContact(contactoActual.getPhoneNumber());
				} else
					Toast.makeText(ApoyosActivity.this, getString(R.string.error_msg_no_contact_selected), Toast.LENGTH_LONG).show();
			}
		});

		this.btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		this.btnSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (contactoActual != null) {
					// An email action needs a non-empty address; otherwise a separate error toast
					// is shown.
					if (contactoActual.getEmail() != null && contactoActual.getEmail().length() > 0) {
						sendEmail(contactoActual.getEmail());
					} else
						Toast.makeText(ApoyosActivity.this, getString(R.string.error_msg_contact_without_emial), Toast.LENGTH_LONG)
								.show();
				} else
					Toast.makeText(ApoyosActivity.this, getString(R.string.error_msg_no_contact_selected), Toast.LENGTH_LONG).show();
			}
		});

		this.btnSendSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.i("SMS", "Se envía SMS");
				if (contactoActual != null) {

					// Explicit intent to SendSMSActivity, carrying a one-number list under
					// "SMS_ADDRESS_LIST".
					Intent smsIntent = new Intent();
					final ArrayList<String> smsContacts = new ArrayList<String>();
					smsContacts.add(contactoActual.getPhoneNumber());

					smsIntent.setClass(ApoyosActivity.this, SendSMSActivity.class);
					smsIntent.putExtra("SMS_ADDRESS_LIST", smsContacts);
					startActivity(smsIntent);
				} else
					Toast.makeText(ApoyosActivity.this, getString(R.string.error_msg_no_contact_selected), Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public void onMyLocationChange(Location location) {

		// Later updates only raise the counter, so the user's own panning is not overridden.
		if (cambios == 0) {
			centerMap(location);
		}

		++cambios;

	}

	public void centerMap(Location location) {

		if (location != null) {
			final LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());

			// Animates to the position at zoom level 18, a street-level view.
			this.mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 18));
			this.mapa.setOnMapClickListener(null);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	private void enableUI() {

		View mainView = findViewById(R.id.main_view);

		backDissolve = new AlphaAnimation(0, 1);
		backDissolve.setDuration(3000);
		mainView.setAnimation(backDissolve);
		mainView.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	private void callContact(String selectedCPhoneNumber) {

		Intent callIntent;
		// ACTION_CALL places the call directly instead of opening the dialer first.
		callIntent = new Intent(Intent.ACTION_CALL);
		Uri phoneUri = Uri.parse("tel:" + selectedCPhoneNumber);
		callIntent.setData(phoneUri);
		startActivity(callIntent);
	}

	private void sendEmail(String email) {

		String[] emai_recipients = { email };

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The rfc822 type makes the chooser offer apps that handle email messages; with subject
		// and body empty, the user writes both there.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emai_recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		try {
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
		}

	}

	private void initializeContactList() {

		// The bounds start at the opposite extremes, so the first visible point sets both its
		// minimum and maximum; for example, a lone contact at latitude 19.4326 gives minLat =
		// maxLat = 19432600.
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		int onlineContacts = 0;

		final Map<String, Contact> localContactMap = ContactManager.getInstance().getAllContacts();
		final Contact myContact = ContactManager.getInstance().getMyContact();
		final ContactLocation myCloc = ContactManager.getInstance().getMyContactLocation();

			// The own contact only adds to the bounds and to onlineContacts; it gets no marker and
			// is not stored in contactPositionMap.
			final ContactLayoutData myCl = new ContactLayoutData(myContact.getName(), myContact.getPhoneNumber(), myCloc, true);
			myCl.isMyContact = true;
			myCl.isVisible = isValid(myCloc);

			if (myCl.isVisible) {
				maxLat = Math.max(myCl.latitudeE6, maxLat);
				minLat = Math.min(myCl.latitudeE6, minLat);
				maxLon = Math.max(myCl.longitudeE6, maxLon);
				minLon = Math.min(myCl.longitudeE6, minLon);
				onlineContacts++;
			}

		Log.i("APOYOS", "CONTACTOS "+localContactMap.size());
		// We create a ContactLayoutData instance holding basic information for each contact.
		for (Map.Entry<String, Contact> contactEntry : localContactMap.entrySet()) {
			// The map key is the phone number; it is used to look up the location and as the key
			// in contactPositionMap.
			String phoneNum = contactEntry.getKey();
			Contact currentC = contactEntry.getValue();
			ContactLocation cLocation = ContactManager.getInstance().getContactLocation(phoneNum);
			final boolean visible = isValid(cLocation);
			if (cLocation != null && visible) {
				final ContactLayoutData cdata = new ContactLayoutData(currentC.getName(), phoneNum, cLocation, visible);
				maxLat = Math.max(cdata.latitudeE6, maxLat);
				minLat = Math.min(cdata.latitudeE6, minLat);
				maxLon = Math.max(cdata.longitudeE6, maxLon);
				minLon = Math.min(cdata.longitudeE6, minLon);
				onlineContacts++;
				// The marker is placed from the double coordinates, not from the truncated E6
				// values.
				this.mapa.addMarker(new MarkerOptions().position(new LatLng(cLocation.getLatitude(), cLocation.getLongitude())).title(currentC.getId()));
				contactPositionMap.put(phoneNum, cdata);
				contacts.add(currentC);
				Log.i("APOYOS", cLocation.getLatitude() + " -- " + cLocation.getLongitude() + " -- " + visible);
			}

		}
	}
	
	/**
	 * A location is unusable when it is null or when its latitude, longitude or altitude equals
	 * positive infinity; other values, including zero, pass.
	 */
	private boolean isValid(Location loc){
		
		return loc!=null && loc.getLatitude()!=Double.POSITIVE_INFINITY && loc.getLongitude()!=Double.POSITIVE_INFINITY
				&&loc.getAltitude()!=Double.POSITIVE_INFINITY;
	}


	/**
	 * Keeps a contact's display data with its coordinates as integer millionths of a degree.
	 */
	private class ContactLayoutData {

		public boolean isChecked;
		public String name;
		public String idContact;
		public boolean isMyContact;
		public Point positionOnScreen;
		public int latitudeE6;
		public int longitudeE6;
		public int altitudeE6;
		public boolean isVisible;

		public ContactLayoutData(String cname, String idcontact, Location contactLoc, boolean visible) {

			this.name = cname;
			this.idContact = idcontact;
			this.isMyContact = false;
			this.positionOnScreen = new Point();
			// The cast truncates toward zero, so -99.1332 becomes -99133200. Altitude uses the
			// same scale, so values above about 2147 exceed the int range, and the narrowing cast
			// clamps them to Integer.MAX_VALUE.
			this.latitudeE6 = (int) (contactLoc.getLatitude() * 1E6);
			this.longitudeE6 = (int) (contactLoc.getLongitude() * 1E6);
			this.altitudeE6 = (int) (contactLoc.getAltitude() * 1E6);
			this.isVisible = visible;
		}

		/**
		 * Takes values already scaled by 1E6 and applies no conversion.
		 */
		public void updateLocation(int latitude, int longitude, int altitude) {

			this.latitudeE6 = latitude;
			this.longitudeE6 = longitude;
			this.altitudeE6 = altitude;
		}
	}

}
