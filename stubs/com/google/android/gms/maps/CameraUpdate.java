// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps v2 (not served, not rebuilt):
// a camera target and zoom made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
