/*
 * A Location tagged with the provider "contact". It is built in one of three ways: as the unknown
 * sentinel, as a copy of a device fix, or from a downloaded ContactLatlng.
 */
package com.melverel.xekele.contacts;

import android.location.Location;

/**
 * A contact's position. An unknown position holds +Infinity in latitude, longitude and altitude.
 */
public class ContactLocation extends Location {

	private static final String PROVIDER = "contact";

	/**
	 * Unknown position.
	 */
	public ContactLocation() {
		super(PROVIDER);
		setLatitude(Double.POSITIVE_INFINITY);
		setLongitude(Double.POSITIVE_INFINITY);
		setAltitude(Double.POSITIVE_INFINITY);
	}

	public ContactLocation(Location location) {
		super(location);
	}

	public ContactLocation(ContactLatlng latlng) {
		super(PROVIDER);
		setLatitude(latlng.getLatitude());
		setLongitude(latlng.getLongitude());
		// When the download had no date, the time keeps whatever value the Location constructor
		// gave it.
		if (latlng.getDate() != null)
			setTime(latlng.getDate().getTime());
	}
}
