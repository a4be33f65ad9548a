/*
 * Sends one text to a list of numbers. onCreate reads the addresses, shows them joined by commas,
 * and checks the body when send is pressed. sendSMS then calls SmsManager once per address and
 * closes the screen. A missing extra gives an empty list, so sending then only shows the success
 * toast and finishes.
 */
package com.melverel.xekele.ui;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;

import java.util.ArrayList;

/**
 * Writes one text message and sends it to each number of the extra "SMS_ADDRESS_LIST"
 * (an ArrayList of String). An empty message, or one longer than a single SMS, is refused.
 */
public class SendSMSActivity extends XekeleActivity {

	/**
	 * Characters of one SMS in the GSM 7-bit alphabet.
	 */
	private static final int SMS_MAX_LENGTH = 160;

	private ArrayList<String> addresses;
	private EditText edtBody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addresses = getIntent().getStringArrayListExtra("SMS_ADDRESS_LIST");
		if (addresses == null)
			addresses = new ArrayList<String>();

		((TextView) findViewById(R.id.addressEdt)).setText(TextUtils.join(", ", addresses));
		edtBody = (EditText) findViewById(R.id.smsbodyEdt);

		((Button) findViewById(R.id.btn_send_sms)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String body = edtBody.getText().toString();
				// A body of spaces only counts as empty, while the length check counts the
				// untrimmed text, spaces included.
				if (body.trim().length() == 0)
					Toast.makeText(SendSMSActivity.this, getString(R.string.error_sms_empty), Toast.LENGTH_LONG).show();
				else if (body.length() > SMS_MAX_LENGTH)
					Toast.makeText(SendSMSActivity.this, getString(R.string.sms_too_long), Toast.LENGTH_LONG).show();
				else
					sendSMS(body);
			}
		});
	}

	private void sendSMS(String body) {
		SmsManager smsManager = SmsManager.getDefault();
		for (String address : addresses) {
			Log.i("SMS", "Sending SMS to " + address);
			// No sent or delivery intents are passed, so the outcome of each message isn't
			// observed; the toast below only means every send was handed to SmsManager.
			smsManager.sendTextMessage(address, null, body, null, null);
		}
		Toast.makeText(this, getString(R.string.sms_send_succesful), Toast.LENGTH_LONG).show();
		// Finishing returns to the opener once all numbers have been handed over.
		finish();
	}

	@Override
	protected void setContentView() {
		// The layout must hold addressEdt, smsbodyEdt and btn_send_sms.
		setContentView(R.layout.sms_dialog);
	}
}
