/*
 * Draws a placeholder icon for one location on a map and opens DestinationDetailActivity when that
 * icon is tapped. The constructor loads the bitmap and centers the map on the location. draw and
 * onTap both convert the location to screen pixels through the current projection and use the same
 * box, anchored at the icon's bottom center, so what is tapped matches what is drawn.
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
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;

/*
 * An Overlay to show the destination icon on the map
 */
public class DestinationOverlay extends Overlay {
	private Bitmap placeHolder;
	private Paint paint;
	
	private MapView map = null;
	private Location address_location;

	
	public DestinationOverlay(Location address_location, MapView map, Resources appResources) {
		this.address_location = address_location;
		this.map = map;
		
		// Decoded once and reused for every draw and tap test.
		placeHolder = BitmapFactory.decodeResource(appResources, R.drawable.destination_placeholder);
        paint = new Paint(); 
        
        center();
    }
	
	/** Centers the current location into the map */
	  public void center() {
	    MapController controller = map.getController();
	    // GeoPoint takes microdegrees, so degrees are scaled by 1e6 and truncated: 19.4326 becomes
	    // 19432600.
	    int latitude  = (int)(address_location.getLatitude() * 1e6);
	    int longitude = (int)(address_location.getLongitude() * 1e6);
	    // Fixed zoom level 16 is set before animating to the point.
	    controller.setZoom(16);
	    controller.animateTo(new GeoPoint(latitude, longitude));
	  }
	  
	protected Point getPositionOnScreen(Projection p) {
		Point point = new Point(); 
		int latitude  = (int)(address_location.getLatitude() * 1e6);
		int longitude = (int)(address_location.getLongitude() * 1e6);
	    p.toPixels(new GeoPoint(latitude, longitude), point);
	    return point;                
	 }   
	
	protected boolean isValidPosition(Double latitude, Double longitude) {
        // Only positive infinity in either coordinate is rejected; every other value counts as
        // valid.
        if(latitude == Double.POSITIVE_INFINITY ||
           longitude == Double.POSITIVE_INFINITY)
            return false;
        return true;
    }   
	
	 public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		 // The shadow argument is ignored, and the icon is drawn on every call.
		 super.draw(canvas, mapView, false);
		 
		 if(!isValidPosition(address_location.getLatitude(), address_location.getLongitude())) {
	            return;
	     }
		 
		 Projection p = mapView.getProjection();  
		 
		 //Where I draw the image on the map corresponds really to the bottom of GMaps marker image, so I use that value as offset
		 int offsetY = placeHolder.getHeight();
		 int offsetX = placeHolder.getWidth()/2;

		 // Shifts left by half the width and up by the full height so the icon's bottom center
		 // sits on the location; a 40x60 icon at pixel (200, 300) is drawn from (180, 240).
		 int adjusted_x = getPositionOnScreen(p).x - offsetX;
		 int adjusted_y = getPositionOnScreen(p).y - offsetY;
		 
		 canvas.drawBitmap(placeHolder, adjusted_x, adjusted_y, paint);
	 }
	
	 public boolean onTap(final GeoPoint geopoint, MapView mapView) {
		 if(isValidPosition(address_location.getLatitude(), address_location.getLongitude())) {
			 int width  = placeHolder.getWidth();
			 int height = placeHolder.getHeight();
			 Projection p = mapView.getProjection();
			 
			 Point pos  = getPositionOnScreen(p);
			 Point mapClick = new Point();
			 p.toPixels(geopoint, mapClick);
			 
			 // Same box the icon occupies in draw: for a 40x60 icon at (200, 300) it spans x 180
			 // to 220 and y 240 to 300.
			 Rect focusableArea = new Rect(pos.x - width/2, pos.y - height, pos.x + width/2, pos.y);
			 if(focusableArea.contains(mapClick.x, mapClick.y)) {
				 Intent intent = new Intent(mapView.getContext(), DestinationDetailActivity.class);
				 // Only latitude and longitude are set on the new Destination, so the address
				 // screen reached from the detail screen will reverse-geocode it.
				 Destination destination = new Destination();
				 destination.latitude = address_location.getLatitude();
				 destination.longitude = address_location.getLongitude();
				 intent.putExtra("destination", destination);
			     mapView.getContext().startActivity(intent);
			 }
		 }
		 // Reports the tap as unhandled in every case, even after starting the activity.
		 return false;
	 }
	
	
	
}
