/*
 * Records an entry (action 1) or exit (action 2) mark for a destination code taken from a captured
 * URL. When connected, the mark goes out on a background AsyncTask while a spinner dialog shows,
 * and a successful response fills an info panel and hides both register buttons. When offline, the
 * mark is stored as a Schedule through ScheduleMannager and a dialog closes the screen on OK.
 * Dialogs use the showDialog and onCreateDialog mechanism, keyed by three int ids.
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
import com.melverel.xekele.request.SendHoraryMarkRequest;
import com.melverel.xekele.response.SendHoraryMarkResponse;
import com.melverel.xekele.schedules.Schedule;
import com.melverel.xekele.schedules.ScheduleMannager;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SchedulesActivity extends CaptureActivity {
	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog builds each one on demand from
	 * them.
	 */
	private final int processing_register_dialog = 0;
	private final int register_error_dialog = 1;
	private final int no_connection_dialog = 2;

	public void registerInput(String url) {
		String destination_code = getDestinationCode(url);
		registerhoraryMark(destination_code, 1);
	}

	public void registerOuput(String url) {
		String destination_code = getDestinationCode(url);
		registerhoraryMark(destination_code, 2);
	}

	/**
	 * A missing location, or a coordinate equal to positive infinity, is sent as 0.0. For example,
	 * a latitude of +infinity with a longitude of 12.5 sends 0.0 and 12.5. The timestamp is taken
	 * once and used in both branches.
	 */
	private void registerhoraryMark(String destination_code, int action) {
		String imei = XEKELEAplication.getImei();
		ContactLocation myLoc = ContactManager.getInstance()
				.getMyContactLocation();

		Double lat = 0.0D;
		Double lon = 0.0D;

		if (myLoc != null) {
			lat = myLoc.getLatitude() == Double.POSITIVE_INFINITY ? 0.0D
					: myLoc.getLatitude();

			lon = myLoc.getLongitude() == Double.POSITIVE_INFINITY ? 0.0D
					: myLoc.getLongitude();
		}

		// renderRegister parses the server's registered time with this same pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		Date now = new Date();

		if (isConnected()) {
			SendHoraryMarkRequest request = new SendHoraryMarkRequest();
			request.setAction(action);
			request.setDestinationCode(destination_code);
			request.setImei(imei);
			request.setLatitude(lat);
			request.setLongitude(lon);
			request.setregisteredDate(dateFormat.format(now));
			SendHoraryMarkTask task = new SendHoraryMarkTask();
			// The response is handled in onPostExecute on the main thread.
			task.execute(request);
		} else {
			Schedule schedule = new Schedule();
			schedule.action = action;
			schedule.destinationCode = destination_code;
			schedule.latitude = lat;
			schedule.longitude = lon;
			schedule.registeredDate = dateFormat.format(now);

			// The mark is kept through ScheduleMannager instead of being sent. The dialog shown
			// next finishes the activity when its OK button is pressed.
			ScheduleMannager.getInstance().add(this, schedule);

			showDialog(no_connection_dialog);
		}
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// An id outside the three cases returns null.
		Dialog dialog = null;
		Resources res = getResources();

		switch (id) {
		case processing_register_dialog:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.processing_register));
			// Not cancelable, so the spinner stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case register_error_dialog:
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.register_error_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(res.getString(R.string.register_error_message))
					.setPositiveButton(res.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
								}
							}).create();
			break;
		case no_connection_dialog:
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.no_connection_founded))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(res.getString(R.string.schedule_visit_cached))
					.setPositiveButton(res.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									// Leaves the screen once the user has read that the mark was
									// cached.
									finish();
								}
							}).create();
			break;
		}

		return dialog;
	}

	/**
	 * Runs the web service call off the main thread. The pre and post steps run on the main thread
	 * and use the enclosing activity's dialogs and views.
	 */
	class SendHoraryMarkTask extends
			AsyncTask<SendHoraryMarkRequest, Void, SendHoraryMarkResponse> {

		protected void onPreExecute() {
			showDialog(processing_register_dialog);
		}

		protected SendHoraryMarkResponse doInBackground(
				SendHoraryMarkRequest... params) {
			SendHoraryMarkRequest request = params[0];

			return XEKELEWebService
					.sendHoraryMark(request);
		}

		protected void onPostExecute(SendHoraryMarkResponse result) {
			// A finishing activity is not touched, so no dialog is dismissed or shown and no panel
			// is filled.
			if (!isFinishing()) {
				dismissDialog(processing_register_dialog);

				// Success needs both a response and a destination id in its result; anything else
				// shows the error dialog.
				if ((result != null)
						&& (result.getResult().getDestinationId() != null)) {
					renderRegister(result.getResult());
				} else
					showDialog(register_error_dialog);
			}
		}

		/**
		 * Shows the panel and fills the code, destination name and time from the server result,
		 * not from the request.
		 */
		void renderRegister(SendHoraryMarkResponse.Result result) {
			ViewGroup registerInfoPanel = (ViewGroup) findViewById(R.id.register_info_panel);
			registerInfoPanel.setVisibility(View.VISIBLE);

			TextView tViewRegisterCode = (TextView) findViewById(R.id.tView_register_code);

			tViewRegisterCode.setText(String.format(getString(R.string.register_code),
					result.getDestinationCode()));

			TextView tViewRegisterDestination = (TextView) findViewById(R.id.tView_register_destination);

			tViewRegisterDestination.setText(String.format(getString(R.string.register_destiny),
					result.getDestinationName()));

			TextView tViewRegisterTime = (TextView) findViewById(R.id.tView_register_time);
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss");

				// The server time is parsed with the request's pattern and shown as hours and
				// minutes. On a ParseException the time label keeps its previous text and the
				// stack trace is printed.
				Date date = dateFormat.parse(result.getRegisteredAt());
				dateFormat = new SimpleDateFormat("HH:mm");
				tViewRegisterTime.setText(String.format(getString(R.string.register_time),
						dateFormat.format(date)));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Both buttons are hidden after a successful mark, so this screen
			// cannot send a second one.
			findViewById(R.id.button_register_input).setVisibility(View.GONE);
			findViewById(R.id.button_register_output).setVisibility(View.GONE);
		}
	}
}
