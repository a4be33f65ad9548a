// Stand-in for com.google.android.gms.maps.model.Marker of Google Maps v2 (not served, not rebuilt):
// a marker placed on a GoogleMap, which draws it and its info window (its title).
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final View mapView;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker only; mapView is redrawn when the info window changes. */
	public Marker(MarkerOptions options, View mapView) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.mapView = mapView;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		mapView.invalidate();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		mapView.invalidate();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
