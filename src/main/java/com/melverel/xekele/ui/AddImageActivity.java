/*
 * Hosts the image-picking fragment for the destination passed as the parcelable extra
 * "destination", and turns that fragment's upload callbacks into managed dialogs. While a photo is
 * sent, a spinner that cannot be cancelled is shown, then replaced by a success or an error alert.
 * The fragment is added only when none with the tag exists, so a recreated activity reuses the
 * retained fragment instead of stacking a second one. Where supported, the custom title bar is
 * filled from this activity's manifest label and icon.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;

public class AddImageActivity extends FragmentActivity implements AddImageFragment.SendPhotoCallBacks {

	/**
	 * Tag under which the fragment is added and later looked up, not a log tag.
	 */
	private static final String TAG = "AddImageFragment";

	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog.
	 */
	private final int uploading_photo_dialog = 0;
	private final int photo_uploaded_ok_dialog = 1;
	private final int uploading_photo_error_dialog = 2;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_image_layout);

		Destination destination = this.getIntent().getParcelableExtra("destination");

		if (this.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content, AddImageFragment.newInstance(destination), TAG);
			ft.commit();
		}
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
			TextView title = (TextView) findViewById(R.id.title);
			ImageView icon = (ImageView) findViewById(R.id.icon);

			try {
				ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
				// A zero resource id means the manifest gives no label or icon, so the title bar
				// keeps its layout defaults.
				if (actInfo.labelRes != 0)
					title.setText(getString(actInfo.labelRes));
				if (actInfo.icon != 0)
					icon.setImageDrawable(getResources().getDrawable(actInfo.icon));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through to default and returns null.
		AlertDialog dialog = null;
		switch (id) {
		case uploading_photo_dialog:

			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.uploading_photo));
			// Not cancellable, so the back key cannot hide it while the upload runs; only
			// onPostExecute removes it.
			progressDialog.setCancelable(false);

			break;
		case photo_uploaded_ok_dialog:

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.photo_send_title)).setMessage(getString(R.string.photo_send_message))
					.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Leaving after a successful send returns the user to the previous
							// screen.
							finish();
						}
					}).create();

			break;
		case uploading_photo_error_dialog:

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.photo_send_error_title)).setMessage(getString(R.string.photo_send_error_message))
					.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						// Does nothing, so the alert just closes and the activity stays open,
						// letting the user pick or send again.
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();

			break;

		default:
			break;
		}

		return dialog;
	}

	

	@Override
	public void onPreExecute() {

		showDialog(uploading_photo_dialog);
	}

	@Override
	public void onPostExecute(UploadDestinationPhotoResponse response) {

		// Relies on onPreExecute having shown this dialog earlier in the same upload.
		dismissDialog(uploading_photo_dialog);

		// A null response, or a result of "-1" or "-2", counts as failure; any other result is
		// success, matching the test the fragment uses before it records the photo.
		if (response != null && !"-1".equals(response.result) && !"-2".equals(response.result)) {
			showDialog(photo_uploaded_ok_dialog);
		} else {
			showDialog(uploading_photo_error_dialog);
		}

	}

}
