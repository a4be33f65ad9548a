/*
 * A map screen for choosing a destination point: one draggable marker is placed on a MapView at a
 * restored, searched or freshly located position, and its coordinates are handed to detail,
 * address, gallery or search screens. The field destination holds the current point;
 * renderDestinationOnMap sets it and rebuilds the overlay through initMap, and the button handlers
 * read the marker back from overlay index 0, cast to SiteOverlay. A position comes from the better
 * of the network and GPS last-known fixes when it is under five minutes old. Otherwise
 * comenzarLocalizacion requests live updates behind a progress dialog, and they stop on the first
 * fix or in onPause. Dialog ids are turned into dialogs in onCreateDialog.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.melverel.xekele.R;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.destination.Destination;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements LocationListener itself, so this activity is what gets registered with the
 * LocationManager and receives the fixes in onLocationChanged.
 */
public class DestinationActivity2Old extends XekeleMapActivity implements LocationListener {

	private MapView map;
	private Button btnGalery;
	private Button btnEdit;
	private Button btnSearch;
	private Button btnDestiny;
	private ImageView btnCenterMap;
	private ViewGroup searchBar;
	private EditText edtSearch;
	/**
	 * Shared current point, null until a position is known; onResume starts live location only
	 * while it is still null.
	 */
	private Destination destination;
	
	private Animation searchBarAnimation;
	
	/**
	 * search_code and GetLocation_Dialog are both 0, but one is a request code for
	 * startActivityForResult and the other a dialog id, so they are never compared with each
	 * other.
	 */
	private final int search_code = 0;
	private final int GetLocation_Dialog = 0;
	private final int LocationProvidersDisable = 1;
	private final int create_destination_dialog = 2;
	
	/**
	 * Set to null in onDestroy; stopLocalizacion checks for null, so a late call does nothing
	 * instead of failing.
	 */
	private LocationManager locManager= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        map = (MapView) findViewById(R.id.map);
        btnGalery = (Button) findViewById(R.id.btn_galery);
        btnEdit = (Button) findViewById(R.id.btn_edit);
        btnDestiny = (Button) findViewById(R.id.btn_destiny);
        searchBar = (ViewGroup) findViewById(R.id.search_bar);
        btnSearch = (Button) findViewById(R.id.btn_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        btnCenterMap = (ImageView) findViewById(R.id.btn_center_map);
        
        Destination mdestination = null;
        
        // Key "destination" matches onSaveInstanceState, which writes it only when a destination
        // exists.
        if ( savedInstanceState != null ) {
        	mdestination =  savedInstanceState.getParcelable("destination");
        }
        
        if( mdestination != null ){
	        renderDestinationOnMap(mdestination);
	        
        	// A destination carrying an id switches the bar to the destiny and gallery buttons and
        	// hides edit and search; onActivityResult repeats the same switch after a search.
        	if( mdestination.id != null  ){
        		btnDestiny.setVisibility(Button.VISIBLE);
    			btnEdit.setVisibility(Button.GONE);
    			btnGalery.setVisibility(Button.VISIBLE);
    			btnSearch.setVisibility(Button.GONE);
        	}
        	
        }
        else{
        	// Without saved state a recent fix is used; if there is none, the map stays empty,
        	// destination stays null, and onResume then requests live updates.
        	Location lastValidlocation =  getLastValidLocation();
            
            if( lastValidlocation != null ){
            	mdestination = new Destination();
            	mdestination.latitude = lastValidlocation.getLatitude();
            	mdestination.longitude = lastValidlocation.getLongitude();
            	    			
            	renderDestinationOnMap(mdestination);
            }
        }
        
        btnDestiny.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Location loc = null;
				// Reads the marker back from the first overlay, so a position the user dragged to
				// replaces the stored coordinates; while a drag is in progress getLocation returns
				// null and the click does nothing.
				if(map.getOverlays().size() != 0){
					SiteOverlay overlay = (SiteOverlay) map.getOverlays().get(0);
					loc = overlay.getLocation();
    			}
				
				if( loc != null ){
					if( destination != null ){
						destination.latitude = loc.getLatitude();
						destination.longitude = loc.getLongitude();
					}
					else{
						destination = new Destination();
						destination.latitude = loc.getLatitude();
						destination.longitude = loc.getLongitude();
					}
					
					Intent intent = new Intent(DestinationActivity2Old.this, DestinationDetailActivity.class);
					intent.putExtra("destination", destination);
            		startActivity(intent);
				}
			}
        });
        
        btnEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				Location loc = null;
				if(map.getOverlays().size() != 0){
					SiteOverlay overlay = (SiteOverlay) map.getOverlays().get(0);
					loc = overlay.getLocation();
    			}
				
				if( loc != null ){
					if( destination != null ){
						destination.latitude = loc.getLatitude();
						destination.longitude = loc.getLongitude();
					}
					else{
						destination = new Destination();
						destination.latitude = loc.getLatitude();
						destination.longitude = loc.getLongitude();
					}
					
					Intent intent = new Intent(DestinationActivity2Old.this,
							DestinationAddressActivity.class);
					// Address fields are cleared before the hand-off, so the address screen
					// receives only the marker's coordinates.
					destination.address = null;
					destination.city = null;
					destination.state = null;
					destination.country = null;
					destination.postalZip = null;
					intent.putExtra("destination", destination);
					startActivity(intent);
				}
			}
        });
        
        btnGalery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The gallery needs a destination with an id; without an id the user is offered to
				// create one, and with no destination at all the click is ignored.
				if ( destination != null ) {
					if ( destination.id != null ) {
						Intent intent = new Intent(DestinationActivity2Old.this,
								ImageGridActivity.class);
						intent.putExtra("destination", destination);
						startActivity(intent);
					} else {
						showDialog(create_destination_dialog);
					}
				}
			}
        });
        
        btnSearch.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The pop-in animation plays only when the bar is shown; hiding is immediate.
				if (searchBar.getVisibility() == ViewGroup.VISIBLE) {
					searchBar.setVisibility(ViewGroup.GONE);
				} else {
					searchBar.setVisibility(ViewGroup.VISIBLE);
					searchBar.startAnimation(searchBarAnimation);
				}
			}
		});
        
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		          // Only the keyboard's Done action runs a search: the bar closes, the keyboard is
		          // hidden, and the typed text goes to the search screen, whose result comes back
		          // to onActivityResult under search_code.
		          if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	  searchBar.setVisibility(ViewGroup.GONE);
		        	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	  imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		        	  
		        	  Intent intent = new Intent(DestinationActivity2Old.this,
		  						DestinationsSearchActivity.class);
		  				intent.putExtra("pattern", edtSearch.getText().toString());
		  				
		  			startActivityForResult(intent, search_code);
		            handled = true;
		          }
		          return handled;
			}
		});
		
		// Loaded here, after the listeners are attached; no click can run before onCreate returns,
		// so the search handler always finds it set.
		searchBarAnimation = AnimationUtils.loadAnimation(this, R.anim.quickaction);
		searchBarAnimation.setInterpolator(new Interpolator() {
		    public float getInterpolation(float t) {
		        // f(t) = 1.2 - (1.55t - 1.1)^2: f(0) is about -0.01, it peaks at 1.2 near t =
		        // 0.71, and f(1) is about 0.9975, so the bar overshoots and settles close to full
		        // size.
		        float inner = 1.55f * t - 1.1f;
		        return 1.2f - inner * inner;
		    }
		});
		
		btnCenterMap.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// A recent fix recenters at once; otherwise live network updates are requested,
				// which show the progress dialog or the provider-disabled dialog.
				Location lastValidlocation =  getLastValidLocation();
			    
			    if( lastValidlocation != null ){
			    	if( destination == null )
			    		destination = new Destination();
			    	
		        	destination.latitude = lastValidlocation.getLatitude();
		        	destination.longitude = lastValidlocation.getLongitude();
		        	    			
		        	renderDestinationOnMap(destination);
		        }
		        else{
		        	comenzarLocalizacion(LocationManager.NETWORK_PROVIDER);
		        }
			}
		});
	}
	
	private Location getLastValidLocation(){
		// 1000 * 60 * 5 = 300000 ms.
		int FIVE_MINUTES = 1000 * 60 * 5;
		
		Location bestLocation =  getBetterLastknowLocation();

		if( bestLocation == null ){
			return null;
		}
		
		GregorianCalendar c = new GregorianCalendar();
		
		// Wall-clock age of the fix; a fix taken six minutes ago gives 360000, which is at least
		// 300000, so null is returned.
		long delta = c.getTimeInMillis() - bestLocation.getTime();

		// Discard locations that are five minutes old or older.
		if (delta >= FIVE_MINUTES) {
			return null;
		}

		return bestLocation;
	}
	
	private Location getBetterLastknowLocation(){
		// The network fix is the default and the GPS fix replaces it only when isBetterLocation
		// prefers it; a missing network fix counts as worse, and with both missing the result is
		// null.
		Location lastKnowNetWorklocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location lastKnowGpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		Location currentBestLocation = lastKnowNetWorklocation;
        if ( lastKnowGpsLocation != null && isBetterLocation(lastKnowGpsLocation,lastKnowNetWorklocation)) {
        	currentBestLocation = lastKnowGpsLocation;
        }
        
        return currentBestLocation;
	}
	
	// Determines whether one Location reading is better than the current Location fix
	// @param location  The new Location that you want to evaluate
	// @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 protected boolean isBetterLocation(Location location, Location currentBestLocation) {
			// Ranks by age first (more than two minutes either way decides), then by accuracy,
			// then by provider; the rule that a small loss of accuracy is allowed applies only to
			// a newer fix from the same provider.
			boolean isBetterLocation = false;

			if (currentBestLocation == null) {
				// A new location is always better than no location
				isBetterLocation = true;
			} else {
				// Check whether the new location fix is newer or older
				int TWO_MINUTES = 1000 * 60 * 2;
				long timeDelta = location.getTime() - currentBestLocation.getTime();
				
				boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
				boolean isNewer = timeDelta > 0;
				
				if (isSignificantlyNewer) {
					isBetterLocation = true;
				} else if (isSignificantlyOlder) {
					isBetterLocation = false;
				} else {
					// Check whether the new location fix is more or less accurate
					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					boolean isSignificantlyLessAccurate = accuracyDelta > 200;
					
					boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
					
					if( isMoreAccurate ){
						isBetterLocation = true;
					}
					else if ( !isLessAccurate && isNewer ) {
						isBetterLocation = true;
					} else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
						isBetterLocation = true;
					}
				}
			}
			return isBetterLocation;
		}
	 
	 /** Checks whether two providers are the same */
	    private boolean isSameProvider(String provider1, String provider2) {
	        // Null-safe comparison; two null providers count as the same.
	        if (provider1 == null) {
	          return provider2 == null;
	        }
	        
	        return provider1.equals(provider2);
	    }
	    
	@Override
	protected void onResume() {
	    // Each resume while no point is known requests updates again and reshows the progress
	    // dialog, because onPause has removed them.
	    super.onResume();
	    
	    if( destination == null )
	    	comenzarLocalizacion(LocationManager.NETWORK_PROVIDER);
	}

	/** Remove the locationlisteners updates when Activity is paused */
	@Override
	protected void onPause() {
	    super.onPause();
	    stopLocalizacion();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Saved under the same key onCreate reads back.
		super.onSaveInstanceState(outState);
		
		if( destination != null )
			outState.putParcelable("destination", destination);
	}
	
	@Override
	protected void onDestroy() {
		// Cleared after onPause has already removed the updates.
		locManager = null;
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn here.
		return false;
	}
	@Override
	protected void setContentView(){
		// The layout must contain every id looked up in onCreate and the drag image that
		// SiteOverlay finds.
		setContentView(R.layout.destinations_layout);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == search_code && resultCode == RESULT_OK) {
	        // The overlays are cleared before the result is checked, so a result without a
	        // destination leaves the map empty; the local variable shadows the field, which
	        // renderDestinationOnMap then sets.
	        map.getOverlays().clear();
	                    	            
            Destination destination = data.getParcelableExtra("destination");
            Log.i("DestinationActivity2", "onActivityResult destination: " + destination);
            if( destination != null ){
            	renderDestinationOnMap(destination);
                
            	if( destination.id != null  ){
            		btnDestiny.setVisibility(Button.VISIBLE);
        			btnEdit.setVisibility(Button.GONE);
        			btnGalery.setVisibility(Button.VISIBLE);
        			btnSearch.setVisibility(Button.GONE);
            	}
            }
	    }
	}
	
	private void renderDestinationOnMap(Destination destination){
		if( destination != null ){
			// Storing the object makes it the shared destination that the button handlers later
			// update and pass on.
			this.destination = destination;
			
			// The provider name only labels the Location that carries the coordinates to initMap.
			Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(this.destination.latitude);
            loc.setLongitude(this.destination.longitude);
            
            initMap(loc);
		}
	}
	
	private void initMap(Location location){
		Drawable marker = getResources().getDrawable(R.drawable.destination_placeholder);

		// The marker needs bounds before the ItemizedOverlay can draw it.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// Clearing first keeps SiteOverlay as the only overlay, which the handlers rely on when
		// they cast index 0.
		map.getOverlays().clear();
		map.getOverlays().add(new SiteOverlay(marker, location));

		map.getController().setCenter(getPoint(location.getLatitude(), location.getLongitude()));
		// Zoom level 16 is reapplied on every render, so a new point always resets the zoom.
		map.getController().setZoom(16);
		map.setBuiltInZoomControls(true);
	}

	private void comenzarLocalizacion(String loc_provider) {
	    //Existe LocationProvider?
	    if (locManager.isProviderEnabled(loc_provider)) {
	    	// The progress dialog is shown before updates start and is dismissed by the first fix
	    	// in onLocationChanged.
	    	showDialog(GetLocation_Dialog);
	    	// Minimum time 0 and distance 0 ask for every fix the provider produces; only the
	    	// first is used, since the listener removes itself.
	    	locManager.requestLocationUpdates(loc_provider, 0, 0, this);
	    }
	    else{
	    	// A disabled provider only shows the dialog that offers the settings screen; no
	    	// updates are requested.
	    	showDialog(LocationProvidersDisable);
	    }
	}
	
	/** Remove the locationlisteners updates */
	private void stopLocalizacion(){
		if ( locManager != null )
			locManager.removeUpdates(this);
	}
	 
	/** GeoPoint from latitude & longitude in microdegrees */
	private GeoPoint getPoint(double lat, double lon) {
	    // Converts degrees to microdegrees and truncates, e.g. 40.4168 gives 40416800.
	    return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	@Override
	public void onLocationChanged(Location loc) {
		// The first fix closes the dialog and stops updates, so one fix is used; it replaces
		// destination with a new object, dropping any id or address, and is also reported to
		// ContactManager.
		if ( loc != null && !isFinishing()) {
			dismissDialog(GetLocation_Dialog);
			stopLocalizacion();
			
			Destination destination = new Destination();
        	destination.latitude = loc.getLatitude();
        	destination.longitude = loc.getLongitude();
        	    			
        	renderDestinationOnMap(destination);
        	
        	ContactManager.getInstance().updateMyContactLocation(loc);
		}
	}

	/**
	 * Provider changes are ignored; a disabled provider is noticed only when comenzarLocalizacion
	 * checks it.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog msgBox = null;
	    switch(id) {
	    case GetLocation_Dialog:
	      // Cancelling the progress dialog stops updates and finishes the activity, so the screen
	      // is never left without a point and without a pending request.
	      ProgressDialog msgProgress = new ProgressDialog(this);
	      msgProgress.setProgress(0);
	      msgProgress.setMessage(getString(R.string.retriving_location));
	      msgProgress.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stopLocalizacion();
				finish();
			}
	      
	      });
	      msgBox = msgProgress;
	      break;
	      
	    case LocationProvidersDisable:
	      msgBox = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(getString(R.string.location_provider_disable_title))
	        .setMessage(getString(R.string.location_provider_disable_message))
	        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  // OK opens the security settings screen; Cancel finishes the activity.
	        	  Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
	        	  startActivity(intent);
	          }})
	        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	        	  finish();  
	          }
	        })
	        .create();
	      break;
	      
	    case create_destination_dialog:
		      msgBox = new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(getString(R.string.create_destination))
		        .setMessage(getString(R.string.must_create_destination))
		        .setPositiveButton(getString(R.string.create_destination), new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  // Destination is non-null here because the gallery handler shows this dialog
		        	  // only when one exists; unlike the edit button, the address fields are kept.
		        	  Location loc = null;
		        	  if(map.getOverlays().size() != 0){
		        		  SiteOverlay overlay = (SiteOverlay) map.getOverlays().get(0);
		        		  loc = overlay.getLocation();
			    			}
		        	  		        	  
		        	  if ( loc != null ) {
		        		  
		        		  destination.latitude = loc.getLatitude();
		        		  destination.longitude = loc.getLongitude();
		        	  }

		        	  Intent intent = new Intent(DestinationActivity2Old.this,
								DestinationAddressActivity.class);
		        	  intent.putExtra("destination", destination);
			    	  startActivity(intent);
		          }})
		        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {

		          }
		        })
		        .create();
		      break;
	    }
	    return msgBox;
	}

    /**
     * Holds one item at most; it is removed from the list while dragged, shown meanwhile as a
     * floating ImageView, and re-added where the finger lifts.
     */
    private class SiteOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> items = new ArrayList<OverlayItem>();
        private Drawable marker = null;
        /**
         * Non-null only between an ACTION_DOWN that hits the marker and the following ACTION_UP.
         */
        private OverlayItem inDrag = null;
        private ImageView dragImage = null;
        /**
         * Image offsets anchor the drag image at its bottom centre; touch offsets record where the
         * finger grabbed relative to the marker point.
         */
        private int xDragImageOffset = 0;
        private int yDragImageOffset = 0;
        private int xDragTouchOffset = 0;
        private int yDragTouchOffset = 0;
        
        public SiteOverlay(Drawable marker, Location loc) {
            super(marker);
            this.marker = marker;

            // dragImage is the ImageView that gets overlaid over the map when a marker is being dragged to a new location
            dragImage = (ImageView)findViewById(R.id.drag);

            // Half the width and the full height, so the margins set in setDragImagePosition put
            // the image's bottom centre on the given pixel.
            xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth()/2;
            yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();

            items.add(new OverlayItem(getPoint(loc.getLatitude(), loc.getLongitude()), "", ""));

            // populate must follow every change to items so the base class reads size and
            // createItem again; drag start and drop call it too.
            populate();
        }
        
        public Location getLocation(){
	    	Location location;
	    	
	    	// Size is 0 during a drag, so null is returned; otherwise the microdegrees are scaled
	    	// back, e.g. 40416800 gives 40.4168.
	    	if( size() > 0 ){
	    		 GeoPoint gpoint = items.get(0).getPoint();
	    		 double latitude = gpoint.getLatitudeE6() / 1E6;
	    		 double longitude = gpoint.getLongitudeE6() / 1E6;
	    		
	    		location = new Location(LocationManager.NETWORK_PROVIDER);
		    	location.setLatitude(latitude);
		    	location.setLongitude(longitude);
	    	}
	    	else{
    			location = null;
	    	}
	    	
	    	return location;
        }
        
        @Override
        protected OverlayItem createItem(int i) {
            return(items.get(i));
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);

            // Sets the shared marker's bounds so its bottom centre sits on the point; it runs
            // after super.draw, so it takes effect from the next draw.
            boundCenterBottom(marker);
        }

        @Override
        public int size() {
            return(items.size());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            final int action=event.getAction();

            final int x=(int)event.getX();
            final int y=(int)event.getY();

            boolean result=false;

            // Example: marker at pixel (200,300), touch at (205,280). The image goes to margins
            // (200 - w/2, 310 - h), and the touch offsets become (5, -30). A move to (250,400)
            // keeps the image at the same place relative to the finger. Lifting there drops the
            // point at (245,420), the same offset from the finger as at grab time.
            if (action == MotionEvent.ACTION_DOWN) {
                for (OverlayItem item : items) {
                    Point p = new Point(0,0);

                    map.getProjection().toPixels(item.getPoint(), p);

                    if (hitTest(item, marker, x-p.x, y-p.y)) {
                        result = true;
                        inDrag = item;

                        items.remove(inDrag);
                        populate();

                        // Zeroed first so the image is placed relative to the marker itself; the
                        // real offsets are set only after that placement.
                        xDragTouchOffset = 0;
                        yDragTouchOffset = 0;

                        setDragImagePosition(p.x, p.y + 10);

                        dragImage.setVisibility(View.VISIBLE);

                        xDragTouchOffset = x-p.x;
                        yDragTouchOffset = y-p.y - 10;

                        break;
                    }
                }
            }
            else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
                setDragImagePosition(x, y);
                result = true;
            }
            else if (action == MotionEvent.ACTION_UP && inDrag != null) {
                dragImage.setVisibility(View.GONE);

                GeoPoint pt = map.getProjection().fromPixels(x - xDragTouchOffset, y - yDragTouchOffset - 10);

                OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(), inDrag.getSnippet());

                items.add(toDrop);
                populate();

                inDrag = null;
                result = true;
            }

            // While the overlay consumes the events, the map's own touch handling is skipped, so
            // the map does not pan during a drag.
            return (result || super.onTouchEvent(event, mapView));
        }

        private void setDragImagePosition(int x, int y) {
            // The cast requires dragImage to sit inside a RelativeLayout, whose margins position
            // it over the map.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)dragImage.getLayoutParams();

            lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y - yDragImageOffset - yDragTouchOffset, 0, 0);

            dragImage.setLayoutParams(lp);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes an open search bar instead of leaving the screen; a repeat count of 0
		// ignores auto-repeated key events.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (searchBar.getVisibility() == ViewGroup.VISIBLE) {
				searchBar.setVisibility(ViewGroup.GONE);
				handled = true;
			}
		}
		
		return (handled || super.onKeyDown(keyCode, event));
	}
}
