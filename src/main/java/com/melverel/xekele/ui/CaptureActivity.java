/*
 * A register button stores its action in pendingAction and launches the scanner by intent.
 * onActivityResult reads the scanned text, rejects it unless getDestinationCode finds a network
 * url, and dispatches it by pendingAction to registerInput, registerOuput or registerVisit. The
 * three hooks do nothing here and are left for subclasses to override; isConnected is available to
 * them for a network check. pendingAction is saved with the instance state, so the dispatch
 * survives recreation.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.melverel.xekele.R;

/**
 * Base of the attendance and visits screens. Each register button has the device's barcode
 * scanner read a destination's code, and the scanned text goes to the matching hook.
 */
public abstract class CaptureActivity extends XekeleActivity {

	private static final String TAG = "CaptureActivity";
	private static final String PENDING_ACTION = "pending_action";
	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	/**
	 * Request code for startActivityForResult; onActivityResult ignores results for any other
	 * code.
	 */
	private final int scan_code = 0;

	/**
	 * Values of pendingAction. Its default, 0, matches none of them, so a result that arrives with
	 * no button pressed is dropped after the url check.
	 */
	private final int action_input = 1;
	private final int action_output = 2;
	private final int action_visit = 3;
	private int pendingAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scanner app may run long enough for this screen to be recreated.
		if (savedInstanceState != null) {
			pendingAction = savedInstanceState.getInt(PENDING_ACTION);
		}

		// Attendance offers input and output, visits the visit button.
		boolean visits = this instanceof VisitsActivity;
		setButton(R.id.button_register_input, action_input, !visits);
		setButton(R.id.button_register_output, action_output, !visits);
		setButton(R.id.button_register_visits, action_visit, visits);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PENDING_ACTION, pendingAction);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.capture);
	}

	/**
	 * Hidden buttons use GONE so they take no layout space; every button still gets a listener.
	 */
	private void setButton(int id, final int action, boolean shown) {
		View button = findViewById(id);
		button.setVisibility(shown ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingAction = action;
				scan();
			}
		});
	}

	private void scan() {
		Intent intent = new Intent(SCAN_ACTION);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// An empty query means no installed app handles the SCAN action. The user is then offered
		// the page at R.string.zxing_url, instead of a launch that would throw
		// ActivityNotFoundException.
		if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.must_install_message))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.zxing_url))));
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.show();
		} else {
			startActivityForResult(intent, scan_code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans, other request codes and missing data are ignored without a message.
		if (requestCode != scan_code || resultCode != RESULT_OK || data == null) {
			return;
		}
		String scanned = data.getStringExtra("SCAN_RESULT");
		Log.i(TAG, "scanned: " + scanned);
		if (getDestinationCode(scanned) == null) {
			Toast.makeText(this, getString(R.string.captute_activity_no_url), Toast.LENGTH_LONG).show();
		} else if (pendingAction == action_input) {
			// The hooks receive the full scanned text, not the extracted code; getDestinationCode
			// is public for extracting it.
			registerInput(scanned);
		} else if (pendingAction == action_output) {
			registerOuput(scanned);
		} else if (pendingAction == action_visit) {
			registerVisit(scanned);
		}
	}

	/**
	 * The destination code is the last path segment of the scanned url, e.g. "D-001" for
	 * "http://www.tracker.example/destination/D-001". Null when the text is not such a url.
	 */
	public String getDestinationCode(String scanned) {
		// URLUtil.isNetworkUrl accepts only http and https urls, so plain text and other schemes
		// give null; a url without a path gives a null last segment too.
		if (scanned == null || !URLUtil.isNetworkUrl(scanned)) {
			return null;
		}
		return Uri.parse(scanned).getLastPathSegment();
	}

	public boolean isConnected() {
		// Looks only at the active network; having no network at all gives false.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public void registerInput(String scanned) {
	}

	public void registerOuput(String scanned) {
	}

	public void registerVisit(String scanned) {
	}
}
