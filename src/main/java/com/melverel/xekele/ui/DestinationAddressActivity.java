/*
 * Lets the user confirm or complete a destination's address and send it to a web service, creating
 * the destination when it has no id and updating it otherwise. onCreate reads the Destination from
 * the launching intent. If any of address, city, state or country is missing, RetrieveAddress
 * fills them from the latitude and longitude before renderDestination copies the fields into the
 * form. The confirm button copies the form back into that same shared object, stamps company code,
 * device id, UTC offset and UTC date, and runs CreateDestinationTask or UpdateDestinationTask.
 * Each task shows a spinner while it runs and then picks a result dialog from the response code.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.response.CreateDestinationResponse;
import com.melverel.xekele.response.UpdateDestinationResponse;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DestinationAddressActivity extends XekeleActivity {
	/**
	 * Dialog ids passed to showDialog and dismissDialog; onCreateDialog builds the matching dialog
	 * for each id, and the activity reuses it on later shows.
	 */
	private final int send_destination = 0;
	private final int destination_created = 1;
	private final int destination_updated = 2;
	private final int destination_failure = 3;
	private final int reverse_geocoding_dialog = 4;
	
	private EditText edtAddress;
	private EditText edtCity;
	private EditText edtState;
	private EditText edtPostalCode;
	private EditText edtCountry;
	private Button btnConfirmDestination;
	private EditText edtId;
	private EditText edtDescription;
	private ViewGroup root;
	
	/**
	 * Shared by the form, the tasks and the dialogs; it is read from the intent extra and then
	 * changed in place, so the id set after creation travels with it to the photo screen.
	 */
	private Destination destination;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		root    = (ViewGroup) findViewById(R.id.root);
		edtAddress = (EditText) findViewById(R.id.edt_address);
		edtCity = (EditText) findViewById(R.id.edt_city);
		edtState = (EditText) findViewById(R.id.edt_state_region);
		edtPostalCode = (EditText) findViewById(R.id.edt_postal_code);
		edtCountry = (EditText) findViewById(R.id.edt_country);
		edtId = (EditText) findViewById(R.id.edt_id);
		edtDescription = (EditText) findViewById(R.id.edt_description);
		btnConfirmDestination = (Button) findViewById(R.id.btn_confirm_destination);
		btnConfirmDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = edtAddress.getText().toString();
				String city = edtCity.getText().toString();
				String state = edtState.getText().toString();
				String postal_code = edtPostalCode.getText().toString();
				String country = edtCountry.getText().toString();

				String code = edtId.getText().toString();
				String name = edtDescription.getText().toString();

				// City, state, postal code and country may be empty; only code, name and address
				// are required before anything is sent.
				if("".equals(code) ||  "".equals(name) || "".equals(address)) {	
					Toast.makeText(DestinationAddressActivity.this, getString(R.string.my_profile_all_data_needed_message), Toast.LENGTH_LONG).show();	
					
				} else {
					// The fields are written into the object read from the intent in onCreate, not
					// into a new one, so that object must have been supplied.
					destination.code = code;
					destination.name = name;
					destination.address = address;
					destination.city = city;
					destination.state = state;
					destination.postalZip = postal_code;
					destination.country = country;
	
					destination.companyCode = ((XEKELEAplication) getApplicationContext()).getCompanyCode();
					
					destination.imei = XEKELEAplication.getImei();
					
					// Whole-hour offset including daylight saving, for example 3 for a device at
					// UTC+3.
					int utcOffset = getUTCOffset();
					destination.timeZone = utcOffset;
					
					Date now = new Date();
					String utcDate = getUTCDate(now);
					destination.date = utcDate;
					// A null id means the server has not assigned one yet, so a create is sent;
					// after a successful create the id is filled in, and a second confirm sends an
					// update.
					if(destination.id == null) {
						CreateDestinationTask task = new CreateDestinationTask();
			        	task.execute(destination);
					} else {
						UpdateDestinationTask task = new UpdateDestinationTask();
						task.execute(destination); 
					}
				}
			}
		});  
		
		// Read after the listener is attached; the listener only touches destination when clicked,
		// so it sees this value.
		destination = getIntent().getParcelableExtra("destination");
		
		if(destination != null) {
			// Reverse geocoding runs when any of these four fields is null and overwrites all the
			// address fields; otherwise the stored values are shown directly.
			if(destination.address == null || destination.city == null || destination.state == null || destination.country == null) {
				RetrieveAddress retriveaddress = new RetrieveAddress();
				retriveaddress.execute(destination);
			}
			else renderDestination(destination);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Any id not handled below yields null.
		Dialog dialog = null;
		switch(id) {
			case send_destination:
				ProgressDialog progressDdialog = new ProgressDialog(this);
				dialog = progressDdialog;
				
				progressDdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDdialog.setMessage(getString(R.string.sending_address));
				progressDdialog.setCancelable(false);
				break;
				
			case destination_created:
				dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.destination_created_title))
					.setMessage(getString(R.string.destination_created_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// CLEAR_TOP returns to an existing HomeActivity instance by
								// removing the activities above it, including this one.
								Intent intent = new Intent(DestinationAddressActivity.this, HomeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
					})
					.setNegativeButton(getString(R.string.add_photo), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(DestinationAddressActivity.this, ImageGridActivity.class);
								// destination now carries the id assigned by the server, so the
								// photo screen receives it.
								intent.putExtra("destination", destination);
								intent.putExtra("calling_activity", DestinationAddressActivity.class.getName());
								startActivity(intent);
								finish();
							}
					})
					.create();
				break;
				
			case destination_updated:
				dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.destination_update_title))
					.setMessage(getString(R.string.destination_updated_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(DestinationAddressActivity.this, HomeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
					})
					.create();
				break;
				
			case destination_failure:
				dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.destination_send_error_title))
					.setMessage(getString(R.string.destination_send_error_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
							// The button click dismisses the dialog, and the user stays on the
							// form to try again.
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
					})
					.create();
				break;
			
			case reverse_geocoding_dialog:
				ProgressDialog progressReverseGeocoding = new ProgressDialog(this);
				progressReverseGeocoding.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressReverseGeocoding.setMessage(getString(R.string.retriving_address));
				progressReverseGeocoding.setCancelable(false);
				dialog = progressReverseGeocoding;
				break;
		}
		
		return dialog;
	}
	
	private int getUTCOffset() {
		GregorianCalendar c = new GregorianCalendar();
		// ZONE_OFFSET is the raw zone offset and DST_OFFSET the daylight saving shift, both in
		// milliseconds for the current moment.
		int offset_ms = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		// Integer division truncates toward zero, so fractional zones lose their minutes: UTC+5:30
		// gives 19800000 / 3600000 = 5, and UTC-3:30 gives -3.
		return offset_ms / 3600000;
	}
	
	/**
	 * Returns the UTC wall-clock time of date as MM/dd/yyyy HH:mm:ss; for example, 10:30 local
	 * time at UTC-5 becomes a string ending in 15:30:00.
	 */
	private String getUTCDate(Date date) {
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	    SimpleDateFormat dateFormatLocal = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    String localDate = null;
	   
	    try {
	    	// The UTC text is parsed back as local time and formatted again with the same pattern,
	    	// so the returned string equals the UTC text; if parsing throws, null is returned.
	    	Date utcDate = dateFormatLocal.parse(dateFormatUTC.format(date)); 
	    	localDate = dateFormatLocal.format(utcDate);
	    	
	    } catch (ParseException e) { }
	    return localDate;
	}

	class CreateDestinationTask extends AsyncTask<Destination, Void, CreateDestinationResponse> {
		
		@Override
		protected void onPreExecute() {
			// The spinner cannot be cancelled, so the form cannot be resubmitted until
			// onPostExecute dismisses it.
			showDialog(send_destination);
		}
		
		@Override
		protected CreateDestinationResponse doInBackground(Destination... params) {
			Destination destination = params[0];
			return XEKELEWebService.createDestination(destination);
		}
		
		@Override
		protected void onPostExecute(CreateDestinationResponse response) {
			// The spinner is dismissed before the finishing check so it is never left attached,
			// and no result dialog is shown on an activity that is going away.
			dismissDialog(send_destination);
			if(isFinishing()) {
				return;
			}
			
			// Null or -1 means failure, and 0 is treated as an update of an existing destination.
			// Any other value is the new server id: 57 becomes id "57" and switches later confirms
			// to update.
			if(response != null && response.result != -1) {
				if(response.result == 0) {
					showDialog(destination_updated);
				} else {
					destination.id = String.valueOf(response.result);
					showDialog(destination_created);
				}
			} else {
				showDialog(destination_failure);
			}
		}
	}
	
	class UpdateDestinationTask extends AsyncTask<Destination, Void, UpdateDestinationResponse> {
		
		@Override
		protected void onPreExecute() {
			showDialog(send_destination);
		}
        
		@Override
		protected UpdateDestinationResponse doInBackground(Destination... params) {
			Destination destination = params[0];
			return XEKELEWebService.updateDestination(destination);
		}
		
		@Override
		protected void onPostExecute(UpdateDestinationResponse response) {
			dismissDialog(send_destination);
			if(isFinishing()) {
				return;
			}
			
			// Only 1 counts as updated and 0 as failure; any other value besides -1 shows no
			// dialog at all.
			if(response != null && response.result != -1) {
				if(response.result == 1) {
					showDialog(destination_updated);
				} else {
					if(response.result == 0) {
						showDialog(destination_failure);
					}
				}
			} else {
				showDialog(destination_failure);
			}
		}
	}

	// Create a nested class to get reverse geocoding
		class RetrieveAddress extends AsyncTask<Destination, Void, Destination> {

			
			@Override
			protected void onPreExecute() {
				showDialog(reverse_geocoding_dialog);
			}
			
			@Override
			protected Destination doInBackground(Destination... param) {
	        	// Runs on a background thread and changes the passed object, which is the
	        	// activity's destination, then returns it.
	        	Destination dest = param[0];
	        	// The provider name only labels the Location, which here just carries the stored
	        	// coordinates to getAddress.
	        	Location loc = new Location(LocationManager.GPS_PROVIDER);
	        	loc.setLatitude(dest.latitude);
	        	loc.setLongitude(dest.longitude);
	        	try {
	        		JSONObject response = XEKELEWebService.getAddress(loc);
	        		String formatted_address = response.getString("formatted_address");
	  			    JSONArray address_components = response.getJSONArray("address_components");
	  			    String street_number = extractValue(address_components, "street_number");
	  			    String route = extractValue(address_components, "route");
	  			    String sublocality = extractValue(address_components, "sublocality");
	  			    String city = extractValue(address_components, "locality");
	  			    String state = extractValue(address_components, "administrative_area_level_1");
	  			    String country = extractValue(address_components, "country");
	  			    String postal_code = extractValue(address_components, "postal_code");
	  			    
	  			    // Fallback street line, used only when formatted_address is empty:
	  			    // street_number "12" and route "Main St" give "12 Main St", and a sublocality
	  			    // "Centro" makes it "12 Main St, Centro".
	  			    String address = "";
	  			    if("".equals(sublocality)) {
		  			    address = new StringBuilder(street_number).append(" ").append(route).toString();
	  			    } else {
		  			    address = new StringBuilder(street_number).append(" ").append(route).append(", ").append(sublocality).toString();
	  			    }
	  			    
	  			    // getString throws when the key is missing, so the else branch runs only for
	  			    // an empty string.
	  			    if(formatted_address != null && formatted_address.length() != 0) {
	  			      dest.address = formatted_address;	
	  			    } else {
	  			      dest.address = address;
	  			    }
	  			    // Components that are not present come back from extractValue as empty
	  			    // strings, not null, so renderDestination shows blanks.
	  			    dest.city = city;
	  			    dest.state = state;
	  			    dest.country = country;
	  			    dest.postalZip = postal_code;
	  			    return dest; 
	        		
	        	} catch (Exception e)  {
	        		// Any exception from getAddress or from reading the JSON ends here and yields
	        		// null, which onPostExecute reports with a toast.
	        		Log.e("RetrieveAddress", e.toString());
	        		e.printStackTrace();
	        	}
	        	
				return null;
	        }
			
			/**
			 * A linear scan that returns the long_name of the first component whose types list
			 * contains type, or "" when none matches. The do-while body runs once even for an
			 * empty array, where the caught exception leaves the default.
			 */
			private String extractValue(JSONArray address_components, String type) {
				boolean found = false;
				int i = 0;
				String component_name = "";
				do {
					try {
						JSONObject component = address_components.getJSONObject(i); 	        	
			  			JSONArray types = component.getJSONArray("types");
			  			
						if(hasType(types, type)) {
							component_name = component.getString("long_name");
							found = true;
						} else {
							i++;	
						}
					} catch (Exception e) { }
				} while(!found && i < address_components.length());
		  			
	  			return component_name;	
			}
				
			/**
			 * Compares each entry after trimming, so " locality" matches locality; returns false
			 * when no entry matches.
			 */
			private boolean hasType(JSONArray types, String type) {
				boolean found = false;
				int i = 0;
				do {
					try { 
						String type_value = types.getString(i).trim();
						if(type.equals(type_value)) {
							found = true;
						} else {
							i++;
						}
					} catch(Exception e) { }
				} while(!found && i < types.length() );
				return found;
			}
			
	        @Override
	        protected void onPostExecute(Destination result) {
	        	// Same order as the send tasks: dismiss first, then skip the UI update if the
	        	// activity is finishing.
	        	dismissDialog(reverse_geocoding_dialog);
				if(isFinishing()) {
					return;
				}
	             
	            if(result != null) {
	              // The form is rendered on this path only when a result came back; on null only
	              // the toast appears.
	              renderDestination(result);
	            } else {
	              Toast.makeText(DestinationAddressActivity.this, getString(R.string.no_address_found), Toast.LENGTH_LONG).show();	
	            }
	        }
	        
	    }
	
	/**
	 * Supplies this screen's layout through the base class's setContentView hook.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.destination_address_details);
    }
	
	/**
	 * Null fields render as empty text, and the button label shows whether a save will create or
	 * update; root is made visible only here.
	 */
	private void renderDestination(Destination destination) {
		 	edtId.setText(destination.code != null ? destination.code : "");
		 	edtDescription.setText(destination.name != null ? destination.name : "");
		 	edtAddress.setText(destination.address != null ? destination.address : "");
			edtCity.setText(destination.city != null ? destination.city : "");
			edtState.setText(destination.state != null ? destination.state : "");
			edtPostalCode.setText(destination.postalZip != null ? destination.postalZip : "");
			edtCountry.setText(destination.country != null ? destination.country : "");
			if(destination.id != null) {
				btnConfirmDestination.setText(getString(R.string.update_destination));
			} else {				
				btnConfirmDestination.setText(getString(R.string.create_destination));
			}
			root.setVisibility(View.VISIBLE);
	}
	
}
