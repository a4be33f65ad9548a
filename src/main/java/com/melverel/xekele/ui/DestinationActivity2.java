/*
 * Shows a Google map centred on the device's location and lets the user turn that fix, or a
 * destination picked by search, into a Destination handed to other screens. One Destination field
 * is shared by every handler. It is restored from the saved-instance bundle or seeded from the
 * map's current fix, rebuilt by the edit button, updated by the destiny button, and replaced by
 * the search result returned under request code 2. The first location callback centres the map and
 * drops a marker; later callbacks are only counted. The gallery button opens the image grid only
 * for a destination with an id; otherwise it offers a dialog that leads to the address screen.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;

public class DestinationActivity2 extends FragmentActivity implements GoogleMap.OnMyLocationChangeListener {
	
	/**
	 * Counts location callbacks. Only the value zero triggers centring, so the camera jumps to the
	 * user once per activity instance rather than following every new fix.
	 */
	private int cambios=0;
	private EditText edtSearch;
	private GoogleMap mapa;
	private Button btnEdit;
	private Button btnSearch;
	private Button btnDestiny;
	private Button btnGalery;
	private LinearLayout searchBar;
	private Animation searchBarAnimation;
	public static final int destination_detail_code=0;
	private Destination destination;
	/**
	 * Dialog id used by showDialog and checked in onCreateDialog. It shares the value 2 with the
	 * search request code, but the two are never compared against each other.
	 */
	private final int create_destination_dialog=2;
	
	public static final String Extra_Address_location="address_location";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("MAP", "MAP");
        
        setContentView(R.layout.destinations_layout);


        mapa=((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        btnEdit = (Button)findViewById(R.id.btn_edit);
        btnSearch = (Button)findViewById(R.id.btn_search);
        searchBar = (LinearLayout)findViewById(R.id.search_bar);
        edtSearch = (EditText)findViewById(R.id.edt_search);
        btnDestiny = (Button)findViewById(R.id.btn_destiny);
        btnGalery = (Button)findViewById(R.id.btn_galery);
       
        mapa.setMyLocationEnabled(true);
        mapa.setOnMyLocationChangeListener(this);
        
        Destination savedDestination=null;
        
        // A restored destination wins over the live fix. If the bundle held null, because nothing
        // was saved, the code falls through to the fix below.
        if(savedInstanceState!=null){
        	savedDestination = savedInstanceState.getParcelable("destination");
        	destination = savedDestination;
        }
        
        if(savedDestination==null){
        	// Read right after my-location is enabled. When this gives null, destination stays
        	// null until a button or a search result sets it.
        	Location lastValidlocation=mapa.getMyLocation();
        	
        	if(lastValidlocation!=null){
        		Destination newDestination = new Destination();
        		newDestination.latitude= lastValidlocation.getLatitude();
        		newDestination.longitude= lastValidlocation.getLongitude();
        		destination = newDestination;
        	}
        }
		btnEdit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Location loc = mapa.getMyLocation();
				if(loc!=null){
					// Unlike the destiny button, this always builds a fresh Destination from the
					// current fix, so an id or address from a search result is dropped. The
					// address screen therefore receives coordinates only. Without a fix the click
					// does nothing.
					destination = new Destination();
					destination.latitude= loc.getLatitude();
		    		destination.longitude= loc.getLongitude();
					Intent intent = new Intent(DestinationActivity2.this, DestinationAddressActivity.class);
					destination.address=null;
					destination.city=null;
					destination.state=null;
					destination.country=null;
					destination.postalZip=null;
					intent.putExtra("destination", destination);
					startActivity(intent);
	 			}

			}
		});
		
		searchBarAnimation = AnimationUtils.loadAnimation(this, R.anim.quickaction);
		searchBarAnimation.setInterpolator(new Interpolator() {
			
			// Parabolic curve that overshoots past 1 before settling
			@Override
			public float getInterpolation(float input) {
				// Worked values: input 0 gives 1.20 - 1.21 = -0.01, input 1 gives 1.20 - 0.45² =
				// 0.9975, and the peak of 1.20 comes at input 1.1/1.55, about 0.71.
				return 1.20F - (1.55F*input-1.1F)*(1.55F*input-1.1F);
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	
				// Toggles the bar; the pop-in animation runs only when showing it, and hiding is
				// immediate.
				if(searchBar.getVisibility()==View.VISIBLE){
					searchBar.setVisibility(View.GONE);
				}else
				{
					searchBar.setVisibility(View.VISIBLE);
					searchBar.startAnimation(searchBarAnimation);
				}
				
			}
		});
		
		btnGalery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no destination yet, the click is ignored and no dialog appears.
				if(destination!=null){
					Log.i("ID DEST ", String.valueOf(destination.id));
			
					if( destination.id!=null){
						Intent intent = new Intent(DestinationActivity2.this, ImageGridActivity.class);
						intent.putExtra("destination", destination);
						startActivity(intent);
					}else
						showDialog(create_destination_dialog);
				}
			}
		});
		
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed. Returning false lets other actions keep their
				// default handling.
				if(actionId==EditorInfo.IME_ACTION_DONE)
				{
					searchBar.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
					
					Intent intent = new Intent(DestinationActivity2.this, DestinationsSearchActivity.class);
					intent.putExtra("pattern", edtSearch.getText().toString());
					// Request code 2 is matched in onActivityResult to take the chosen
					// destination.
					startActivityForResult(intent, 2);
					
					return true;
					
				}
				
				return false;
			}
		});
		
		btnDestiny.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Location loc = mapa.getMyLocation();
				if(loc!=null){
					// Keeps the existing object, so the id and address from a search survive while
					// the coordinates are overwritten with the current fix.
					if(destination!=null){
						destination.latitude= loc.getLatitude();
			    		destination.longitude= loc.getLongitude();
						
					}else{
						destination = new Destination();
						destination.latitude= loc.getLatitude();
			    		destination.longitude= loc.getLongitude();
			    		
					}
					
		    		Intent intent = new Intent(DestinationActivity2.this, DestinationDetailActivity.class);
					intent.putExtra("destination",destination);
					startActivity(intent);
	 			}
			
			}
		});	
		
	}
    
    public GoogleMap.OnMarkerClickListener getMarkerClickListener(){
		
		// Returning true consumes the marker click, so the map's default marker behaviour does not
		// run.
		return new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true;
			}
		};
	}
    
    @Override
    public void onResume() {
    	super.onResume();
  
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// May store null; onCreate treats a null restored value like a fresh start.
    	outState.putParcelable("destination", destination);
    }


	@Override
	public void onMyLocationChange(Location location) {
		
		// Example: first fix, cambios 0, so centre and add a marker, then cambios becomes 1. Every
		// later fix only increments it.
		if(cambios==0){
			centerMap(location);
			mapa.addMarker(new MarkerOptions()
					.position(new LatLng(location.getLatitude(),location.getLongitude()))
					.title(""));
					
		}cambios++;
	}
    

	public void  centerMap(Location location){
		if(location!=null){
			LatLng myLocation = new LatLng(location.getLatitude(),location.getLongitude());
			// Zoom 18 is a street-level close-up. The map click listener is cleared each time the
			// map is centred.
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 18));
			mapa.setOnMapClickListener(null);
		}
		
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Any other id returns null.
		if (id == create_destination_dialog) {
			dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.create_destination))
				.setMessage(getString(R.string.must_create_destination))
				.setPositiveButton(getString(R.string.create_destination), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(DestinationActivity2.this, DestinationAddressActivity.class);
						// Reached only from the gallery button, where destination is non-null but
						// has no id, so the address screen gets that id-less destination.
						intent.putExtra("destination", destination);
						startActivity(intent);
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.create();
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		if(requestCode==2 && resultCode==RESULT_OK)
		{
			// Replaces the field even if the result carries no destination; the null check below
			// then skips the map update.
			destination=data.getParcelableExtra("destination");
			
			Log.i("DestinationActivity2","onActivityResult destination: "+destination);
			
			if(destination!=null){
				// A throwaway Location carries the coordinates so centerMap can be reused.
				Location location=new Location("");
				location.setLatitude(destination.latitude);
				location.setLongitude(destination.longitude);
				centerMap(location);
				
				mapa.addMarker(new MarkerOptions()
				.position(new LatLng(destination.latitude,destination.longitude))
				.title(""));
				
				// A stored destination (one with an id) swaps the toolbar: destiny and gallery
				// shown, edit and search hidden. Without an id the buttons stay as they were.
				if(destination.id!=null){
					btnDestiny.setVisibility(View.VISIBLE);
					btnEdit.setVisibility(View.GONE);
					btnGalery.setVisibility(View.VISIBLE);
					btnSearch.setVisibility(View.GONE);
				}
			}
			
			
		}
		
	}


}
