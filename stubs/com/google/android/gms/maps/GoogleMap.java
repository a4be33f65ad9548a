// Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps v2 (not served, not rebuilt): its
// view draws a solid background, the markers (and my location) over a linear projection of the camera
// centre and zoom; a tap on a marker goes to the marker click listener, a tap elsewhere to the map
// click listener. My location comes from the device's LocationManager (GPS and network providers).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private static final String TAG = "GoogleMap";
	private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final Context context;
	private final MapSurface view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private boolean myLocationEnabled;
	private Location myLocation;

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			myLocation = location;
			view.invalidate();
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(Context context) {
		this.context = context;
		this.view = new MapSurface(context);
	}

	View getView() {
		return view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (!enabled) {
			stopMyLocation();
			return;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// Google Maps throws a SecurityException when location permission is missing. This
			// stub catches it per provider and only logs it.
			try {
				lm.requestLocationUpdates(provider, 0, 0, locationListener);
			} catch (RuntimeException e) {
				// A provider the device lacks, or no location permission.
				Log.w(TAG, provider + ": " + e);
			}
		}
	}

	void stopMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		myLocation = null;
		view.invalidate();
	}

	/** The last fix since my location was enabled, or null. */
	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** Moves the camera at once. */
	public void animateCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, view);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	/** The map's view: 256 pixels span the 360 degrees of longitude at zoom 0, twice as many per level. */
	private class MapSurface extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density = getResources().getDisplayMetrics().density;
		private final float markerWidth = 20 * density;
		private final float markerHeight = 32 * density;
		private float downX, downY;

		MapSurface(Context context) {
			super(context);
			setClickable(true);
			paint.setTextSize(14 * density);
		}

		PointF toScreen(double latitude, double longitude) {
			// Latitude is scaled the same as longitude, unlike the Mercator projection of Google
			// Maps, where latitude stretches toward the poles.
			double ppd = 256.0 * Math.pow(2, zoom) / 360.0;
			return new PointF((float) (getWidth() / 2 + (longitude - target.longitude) * ppd),
					(float) (getHeight() / 2 - (latitude - target.latitude) * ppd));
		}

		LatLng fromScreen(float x, float y) {
			double ppd = 256.0 * Math.pow(2, zoom) / 360.0;
			return new LatLng(target.latitude + (getHeight() / 2 - y) / ppd, target.longitude + (x - getWidth() / 2) / ppd);
		}

		/** A marker is a pin whose tip is on its position. */
		RectF bounds(Marker marker) {
			PointF p = toScreen(marker.getPosition().latitude, marker.getPosition().longitude);
			return new RectF(p.x - markerWidth / 2, p.y - markerHeight, p.x + markerWidth / 2, p.y);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(BACKGROUND);
			for (Marker marker : markers) {
				RectF r = bounds(marker);
				Path pin = new Path();
				pin.moveTo(r.centerX(), r.bottom);
				pin.lineTo(r.left, r.top + r.width() / 2);
				pin.lineTo(r.right, r.top + r.width() / 2);
				pin.close();
				paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
				canvas.drawPath(pin, paint);
				canvas.drawCircle(r.centerX(), r.top + r.width() / 2, r.width() / 2, paint);
				if (marker.isInfoWindowShown() && marker.getTitle() != null && marker.getTitle().length() > 0) {
					float textWidth = paint.measureText(marker.getTitle());
					float pad = 6 * density;
					RectF box = new RectF(r.centerX() - textWidth / 2 - pad, r.top - paint.getTextSize() - 3 * pad,
							r.centerX() + textWidth / 2 + pad, r.top - pad);
					paint.setColor(Color.WHITE);
					canvas.drawRect(box, paint);
					paint.setColor(Color.BLACK);
					canvas.drawText(marker.getTitle(), box.left + pad, box.bottom - pad, paint);
				}
			}
			Location me = getMyLocation();
			if (me != null) {
				PointF p = toScreen(me.getLatitude(), me.getLongitude());
				paint.setColor(Color.WHITE);
				canvas.drawCircle(p.x, p.y, 8 * density, paint);
				paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
				canvas.drawCircle(p.x, p.y, 6 * density, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
					onTap(event.getX(), event.getY());
				}
			}
			return true;
		}

		/** The top-most marker under the tap takes it; by default its info window opens. */
		private void onTap(float x, float y) {
			for (Marker marker : markers) {
				marker.hideInfoWindow();
			}
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker marker = markers.get(i);
				if (bounds(marker).contains(x, y)) {
					// When no listener consumes the click, Google Maps also moves the camera to
					// the marker. This stub only opens the info window.
					if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
						marker.showInfoWindow();
					}
					return;
				}
			}
			if (mapClickListener != null) {
				mapClickListener.onMapClick(fromScreen(x, y));
			}
		}
	}
}
