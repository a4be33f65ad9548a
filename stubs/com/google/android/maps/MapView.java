// Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (not served, not rebuilt):
// a plain view that draws a solid background and its overlays over a linear projection of the camera
// centre and zoom; a touch goes to the overlays (top first), and a tap that none of them takes is
// handed to their onTap.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private float downX, downY;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double ppd = pixelsPerDegree(zoom);
			out.x = (int) Math.round(viewWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * ppd);
			out.y = (int) Math.round(viewHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * ppd);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double ppd = pixelsPerDegree(zoom);
			return new GeoPoint((int) (center.getLatitudeE6() + (viewHeight() / 2 - y) / ppd * 1E6),
					(int) (center.getLongitudeE6() + (x - viewWidth() / 2) / ppd * 1E6));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		// No zoom buttons are drawn by this stand-in.
	}

	GeoPoint getMapCenter() {
		return center;
	}

	int getZoomLevel() {
		return zoom;
	}

	void setCamera(GeoPoint center, int zoom) {
		this.center = center;
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	/** 256 pixels span the 360 degrees of longitude at zoom 0, twice as many at each level. */
	double pixelsPerDegree(int zoom) {
		return 256.0 * (1 << zoom) / 360.0;
	}

	/** Before the first layout the screen size stands in for the view's. */
	int viewWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	/** The map has no child views. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}
}
