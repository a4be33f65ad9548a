// Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (not served, not
// rebuilt): moves the camera of a MapView at once, without animation.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCamera(point, mapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.setCamera(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/** Picks the closest zoom at which both spans (in microdegrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (latSpanE6 <= 0 || lonSpanE6 <= 0) {
			return;
		}
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (mapView.pixelsPerDegree(zoom) * latSpanE6 / 1E6 > mapView.viewHeight()
				|| mapView.pixelsPerDegree(zoom) * lonSpanE6 / 1E6 > mapView.viewWidth())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
