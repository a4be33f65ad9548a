/*
 * Draws task markers and the user's own location on a Google Maps MapView, and opens the tasks
 * whose markers are tapped. The constructor turns each task with a usable position into a TaskData
 * holding microdegree coordinates, tracks the bounding box of those points, then centers and zooms
 * the map on them. draw and onTap project every stored point to screen pixels through the current
 * projection, so markers follow panning and zooming. The user's location comes from the
 * ContactManager singleton when the overlay is created and can be replaced later through
 * updateMyLocation.
 */
package com.melverel.xekele.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.melverel.xekele.R;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.tasks.Task;

import java.util.ArrayList;

public class TasksOverlays extends Overlay {

	
	final private String Tag = "TasksOverlays";
	
	private Bitmap low_priority_marker;
	private Bitmap medium_priority_marker;
	private Bitmap high_priority_marker;
	private Bitmap no_priority_marker;
	private Bitmap my_location_marker;
	
	private Paint mPaint;
	
	/**
	 * Bounds start at the opposite extremes so the first point replaces both min and max. They are
	 * read only when at least one point exists.
	 */
	private int minLat = Integer.MAX_VALUE;
	private int maxLat = Integer.MIN_VALUE;
	private int minLon = Integer.MAX_VALUE;
	private int maxLon = Integer.MIN_VALUE;

	private MapView map;
	private ArrayList<TaskData> tasksLayout = new ArrayList<TaskData>();
	/**
	 * Field initializers run before the constructor body, so this location is already set when the
	 * constructor calls automaticallyCenterAndZoom.
	 */
	private ContactLocation myCLoc = ContactManager.getInstance().getMyContactLocation();
	
	public TasksOverlays(MapView mapView, ArrayList<Task> tasks, Resources appRes) {
		mPaint = new Paint();
		this.map = mapView;
		
		// Loads marker images
		low_priority_marker = BitmapFactory.decodeResource(appRes, R.drawable.marker_priority_low);
		medium_priority_marker = BitmapFactory.decodeResource(appRes, R.drawable.marker_priority_medium);
		high_priority_marker = BitmapFactory.decodeResource(appRes, R.drawable.marker_priority_high);
		no_priority_marker = BitmapFactory.decodeResource(appRes, R.drawable.marker_no_priority);
		my_location_marker = BitmapFactory.decodeResource(appRes, R.drawable.marker_my_location);
	
		if (tasks != null) {
			// Creates markers layout
			for (Task task : tasks) {
				if (isValidPosition(task.getLatitude(), task.getLongitude())) {
					TaskData tData = new TaskData(task);

					// Updates the latitude and longitude max/min values
					maxLat = Math.max(tData.latitudeE6, maxLat);
					minLat = Math.min(tData.latitudeE6, minLat);
					maxLon = Math.max(tData.longitudeE6, maxLon);
					minLon = Math.min(tData.longitudeE6, minLon);

					// Adds markers to overlay
					tasksLayout.add(tData);
				}
			}
		}

		// Center map on all markers
		automaticallyCenterAndZoom();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Markers are drawn on every call, whatever value the shadow flag has.
		super.draw(canvas, mapView, false);
		Log.i(Tag, "onDraw called");
        Projection p = mapView.getProjection();
        
        // Task markers are anchored at their bottom center and the location marker at its center.
        // For example, a 40x60 task bitmap whose point lands at (100, 200) is drawn from (80,
        // 140).
        int taskOffsetY = low_priority_marker.getHeight();
        int taskOffsetX = low_priority_marker.getWidth() / 2;
        int myLocOffsetY = my_location_marker.getHeight() / 2;
        int myLocOffsetX = my_location_marker.getWidth() / 2;

        
		//---add the marker---
        for (TaskData tData: tasksLayout) {
    		int bitmapOriginX = tData.getPositionOnScreen(p).x - taskOffsetX;
    		int bitmapOriginY = tData.getPositionOnScreen(p).y - taskOffsetY;
    		
    		Bitmap bitmapToBeDrawn;
    		
			// There is no case for priority_vip, so VIP tasks get no_priority_marker, as does any
			// other value not listed.
			switch (tData.priority) {
				case Task.priority_high: bitmapToBeDrawn = high_priority_marker; break;
				case Task.priority_medium: bitmapToBeDrawn = medium_priority_marker; break;
				case Task.priority_low: bitmapToBeDrawn = low_priority_marker; break;
				default: bitmapToBeDrawn = no_priority_marker; break;
			}
        	canvas.drawBitmap(bitmapToBeDrawn, bitmapOriginX, bitmapOriginY, mPaint);
        }
        
        if (isValidPosition(myCLoc.getLatitude(), myCLoc.getLongitude())) {
        	Point myPointOnScreen = new Point();
            p.toPixels(new GeoPoint(getE6Value(myCLoc.getLatitude()), getE6Value(myCLoc.getLongitude())), myPointOnScreen);
    		int bitmapOriginX = myPointOnScreen.x - myLocOffsetX;
    		int bitmapOriginY = myPointOnScreen.y - myLocOffsetY;
        	canvas.drawBitmap(my_location_marker, bitmapOriginX, bitmapOriginY, mPaint);
        }
        
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// The hit box uses the low-priority bitmap's size for every marker, matching the offsets
		// used in draw: x from -w/2 to +w/2 around the point and y from -h up to the point.
		int width = low_priority_marker.getWidth();
		int height = low_priority_marker.getHeight();
		
		//---translate the GeoPoint to screen pixels---
		Projection p = mapView.getProjection();
		Point clickPoint = new Point();
		p.toPixels(point, clickPoint);
		
		//---collect the tasks whose markers were touched and open them---
		ArrayList<Integer> tasks_id = new ArrayList<Integer>();
		
		// Every marker containing the tap is collected, so overlapping markers open together.
		for (TaskData tData: tasksLayout) {
			Point taskPositionOnScreen = tData.getPositionOnScreen(p);
			Rect r = new Rect(taskPositionOnScreen.x - (width/2), taskPositionOnScreen.y - height, 
					taskPositionOnScreen.x + (width/2), taskPositionOnScreen.y);
			if (r.contains(clickPoint.x, clickPoint.y)) {
				tasks_id.add(tData.id);
			}
		}
		
		if (tasks_id.size() > 0) {
			int[] ids = new int[tasks_id.size()];
			for (int i= 0; i < tasks_id.size(); i++) {
				ids[i] = tasks_id.get(i);
			}
		
		    Intent intent = new Intent(mapView.getContext(), TasksActivity.class);
			intent.setAction("view__downloaded_tasks_notification");
			intent.putExtra("tasks_ids", ids);
		    // The NEW_TASK flag lets startActivity work even when the view's context is not an
		    // Activity.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mapView.getContext().startActivity(intent);

			// Returning true consumes the tap; false leaves it for other overlays.
			return true;
		} else return false;
	}
	
	/**
	 * Only the reference is swapped; no redraw or recentering is requested, so the new spot
	 * appears on the next draw.
	 */
	public void updateMyLocation(ContactLocation myLoc) {
		if (myLoc.getLatitude() != myCLoc.getLatitude() ||
				myLoc.getLongitude() != myCLoc.getLongitude()) {
			this.myCLoc = myLoc;
		}
	}
	
	public void automaticallyCenterAndZoom() {
		// Determine the center of the map and zoom span required to show all markers
		int markersCount = tasksLayout.size();
		
        // The user's location is added to the stored bounds and counted as one more marker.
        if (isValidPosition(myCLoc.getLatitude(), myCLoc.getLongitude())) {
        	// Updates the latitude and longitude max/min values
            maxLat = Math.max(getE6Value(myCLoc.getLatitude()), maxLat);
    		minLat = Math.min(getE6Value(myCLoc.getLatitude()), minLat);
    		maxLon = Math.max(getE6Value(myCLoc.getLongitude()), maxLon);
    		minLon = Math.min(getE6Value(myCLoc.getLongitude()), minLon);
    		markersCount ++;
        }

		if (markersCount > 0)  {
			MapController mapControler = map.getController();
			
			// A single point cannot define a span, so a fixed zoom of 14 is used and the map
			// centers on that point.
			if (markersCount == 1) {
				mapControler.setZoom(14);
			} else {
				int latSpan;
				int lonSpan;
				
				// If maxLat == minLat avoid to have span Latitude 0
				if (maxLat == minLat) {
					latSpan = -1;
					lonSpan = (int) (Math.abs(maxLon - minLon) * 1.5);
				}
				else {
					// Spans get a 1.5 margin. For latitudes 40.000000 and 40.010000, the E6 values
					// 40000000 and 40010000 give a span of 10000, which becomes 15000.
					latSpan = (int) (Math.abs(maxLat - minLat) * 1.5);
					lonSpan = (int) (Math.abs(maxLon - minLon) * 1.5);
				}
				mapControler.zoomToSpan(latSpan, lonSpan);
			}
			// Centers on the middle of the box, which is 40005000 for the latitudes in the example
			// above.
			mapControler.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
		}
	}
	
	
	public int getE6Value(Double value) {
		// The cast truncates toward zero, so 40.1234567 becomes 40123456.
		return (int) (value * 1e6);
	}
	
	public boolean isValidPosition(Double latitude, Double longitude) {
		// Positive infinity in either coordinate counts as no position; any other value, including
		// NaN, is accepted.
		if (latitude != Double.POSITIVE_INFINITY && longitude != Double.POSITIVE_INFINITY) return true;
		else return false;
	}
	
	
	class TaskData {

		public int id;
		public String address;
		public int latitudeE6, longitudeE6;
		public int priority;
		public Point positionOnScreen;

		public TaskData(Task task) {
			this.id = task.getId();
			this.address = task.getAddress();
			this.latitudeE6 = (int)(task.getLatitude() * 1e6);
			this.longitudeE6 = (int) (task.getLongitude() * 1e6);
			this.priority = task.getPriority();
			this.positionOnScreen = new Point();
		}

		/**
		 * A new Point is built and projected on each call, so the result reflects the map's
		 * current view.
		 */
		public Point getPositionOnScreen(Projection p) {
			Point point = new Point();
			p.toPixels(new GeoPoint(latitudeE6, longitudeE6), point);
			return point;
		}

	}
	
}
