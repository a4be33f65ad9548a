/*
 * Shows a destination's code, name, address and coordinates from the intent extra and offers two
 * next steps. Both buttons pass the same Destination on: one to DestinationAddressActivity to
 * complete and save its address, the other to ImageGridActivity for photos.
 */
package com.melverel.xekele.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;

public class DestinationDetailActivity extends XekeleActivity {

	private TextView lblDestiny;
	private TextView lblAddress;
	private Button   btnCreateDestination;
	private Button   btnAddPhoto;
	private TextView lblName;
	private TextView lblLatitude;
	private TextView lblLongitude;

	private Destination destination;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard hidden, since this screen only displays text.
		getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

		lblDestiny = (TextView) findViewById(R.id.lbl_destiny);
		lblAddress = (TextView) findViewById(R.id.lbl_address);
		lblName = (TextView) findViewById(R.id.lbl_name);
		lblLatitude = (TextView) findViewById(R.id.lbl_latitude);
		lblLongitude = (TextView) findViewById(R.id.lbl_longitude);
		
		btnCreateDestination = (Button) findViewById(R.id.btn_create_destination);
		btnCreateDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { //Here we send to address complete destinations
				// DestinationAddressActivity reverse-geocodes when address, city, state or country
				// is missing, as with a destination built from a map tap.
				Intent intent = new Intent(DestinationDetailActivity.this, DestinationAddressActivity.class);
				intent.putExtra("destination", destination);
				startActivity(intent);
			}
		});
		
		btnAddPhoto = (Button) findViewById(R.id.btn_add_photo);
		btnAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DestinationDetailActivity.this, ImageGridActivity.class);
				intent.putExtra("destination", destination);
				startActivity(intent);
			}
		});
		
		destination = getIntent().getParcelableExtra("destination");
		if(destination != null) {
			// The string resources are format templates whose result is parsed as HTML, so the
			// code and name are inserted and shown with any markup the template holds.
			lblDestiny.setText(Html.fromHtml(String.format(getString(R.string.destiny_code), destination.code)));
			lblName.setText(Html.fromHtml(String.format(getString(R.string.destiny_name), destination.name)));
			lblAddress.setText(destination.address);
			// Concatenating with "" turns the double coordinates into text.
			lblLatitude.setText(""+destination.latitude);
			lblLongitude.setText(""+destination.longitude);
		}
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.destination_detail);
    }
}
