/*
 * Registers a visit for the given code by gathering its destination code, the device id, the last
 * known position and the current time. When connected, it sends them to the web service on a
 * background task. Otherwise it stores them as a pending visit and shows a dialog whose button
 * closes the activity. Dialogs go through the activity's id-based showDialog/onCreateDialog calls,
 * keyed by three int ids that registerVisit, onCreateDialog and the inner task share. The task
 * shows a spinner before the request. On completion it either reports an error or fills the
 * register panel and hides the three register buttons.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.request.SendVisitMarkRequest;
import com.melverel.xekele.response.SendVisitMarkResponse;
import com.melverel.xekele.visits.Visit;
import com.melverel.xekele.visits.VisitsMannager;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitsActivity extends CaptureActivity {

	/**
	 * These ids are constant variables, so they can serve as case labels in onCreateDialog; they
	 * must stay distinct.
	 */
	private final int processing_register_dialog = 0;
	private final int register_error_dialog = 1;
	private final int no_connection_dialog = 2;

	public VisitsActivity() {
	}

	public void registerVisit(String code) {

		String destination_code = getDestinationCode(code);
		String imei = XEKELEAplication.getImei();
		ContactLocation myLoc = ContactManager.getInstance()
				.getMyContactLocation();
		// With no known location both coordinates stay 0.0, and a coordinate equal to positive
		// infinity is also replaced by 0.0, so neither the request nor the cached visit carries
		// infinity.
		Double lat = 0.0;
		Double lon = 0.0;
		if (myLoc != null) {
			lat = myLoc.getLatitude() == Double.POSITIVE_INFINITY ? 0.0 : myLoc
					.getLatitude();
			lon = myLoc.getLongitude() == Double.POSITIVE_INFINITY ? 0.0
					: myLoc.getLongitude();
		}

		// Month/day/year with 24-hour time; renderRegister parses the server's registered time
		// with this same pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy HH:mm:ss");
		Date now = new Date();

		if (isConnected()) {
			SendVisitMarkRequest req = new SendVisitMarkRequest();
			req.setDestinationCode(destination_code);
			req.setImei(imei);
			req.setLatitude(lat);
			req.setLongitude(lon);
			req.setregisteredDate(dateFormat.format(now));
			SendVisitMarkTask task = new SendVisitMarkTask();
			task.execute(req);
		} else {
			// The offline visit keeps the code, coordinates and timestamp but not the imei.
			Visit visit = new Visit();
			visit.destinationCode = destination_code;
			visit.latitude = lat;
			visit.longitude = lon;
			visit.registeredDate = dateFormat.format(now);
			VisitsMannager.getInstance().add(this, visit);

			// The OK button of this dialog finishes the activity.
			showDialog(no_connection_dialog);
		}
	}

	/**
	 * Android builds each dialog once, on the first showDialog for its id, and reuses it
	 * afterwards; an unknown id yields null.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Resources res = getResources();

		switch (id) {
		case processing_register_dialog:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(getString(R.string.processing_register));
			// Not cancelable, so the spinner stays until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			dialog = pDialog;
			break;
		case register_error_dialog: {
			// The button only closes the error dialog; the activity stays open.
			DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.register_error_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(res.getString(R.string.register_error_message))
					.setPositiveButton(res.getString(R.string.ok), dialogOnClick)
					.create();
			break;
		}

		case no_connection_dialog: {
			DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.no_connection_founded))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(res.getString(R.string.schedule_visit_cached))
					.setPositiveButton(res.getString(R.string.ok), dialogOnClick)
					.create();
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	class SendVisitMarkTask extends
			AsyncTask<SendVisitMarkRequest, Void, SendVisitMarkResponse> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the spinner is up while the request
			// is in flight.
			showDialog(processing_register_dialog);
		}

		@Override
		protected SendVisitMarkResponse doInBackground(
				SendVisitMarkRequest... params) {
			SendVisitMarkRequest req = params[0];

			// Runs off the UI thread; the returned response, possibly null, is handed to
			// onPostExecute.
			return XEKELEWebService.sendVisitMark(req);
		}

		@Override
		protected void onPostExecute(SendVisitMarkResponse result) {
			// If the activity is already finishing, its dialogs and views are left untouched.
			if (!isFinishing()) {
				dismissDialog(processing_register_dialog);

				// A null response, or a result without a destination id, is treated as a failed
				// registration.
				if (result == null
						|| result.getResult().getDestinationId() == null)
					showDialog(register_error_dialog);
				else {
					renderRegister(result.getResult());
				}
			}
		}

		void renderRegister(final SendVisitMarkResponse.Result registerResult) {
			ViewGroup gView = (ViewGroup) findViewById(R.id.register_info_panel);
			gView.setVisibility(View.VISIBLE);
			TextView tView = (TextView) findViewById(R.id.tView_register_code);
			tView.setText(String.format(getString(R.string.register_code),
					registerResult.getDestinationCode()));
			tView = (TextView) findViewById(R.id.tView_register_destination);
			tView.setText(String.format(getString(R.string.register_destiny),
					registerResult.getDestinationName()));
			tView = (TextView) findViewById(R.id.tView_register_time);

			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss");
				// For example, a registered time with 14:05:09 is shown as 14:05. If parsing
				// fails, the time view keeps its earlier text, and the other fields are still set
				// and the buttons still hidden.
				Date date = dateFormat.parse(registerResult.getRegisteredAt());
				dateFormat = new SimpleDateFormat("HH:mm");
				tView.setText(String.format(getString(R.string.register_time),
						dateFormat.format(date)));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			findViewById(R.id.button_register_input).setVisibility(View.GONE);
			findViewById(R.id.button_register_output).setVisibility(View.GONE);
			findViewById(R.id.button_register_visits).setVisibility(View.GONE);
		}
	}
}
