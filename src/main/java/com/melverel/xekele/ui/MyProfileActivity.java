/*
 * Lets the user view and edit their own profile. onCreate binds the views and either takes the
 * Tecnico retained across a configuration change or asks ProfileMannager for the stored profile.
 * Each checkbox shows or hides its edit field, and leaving a field copies its text into the
 * matching label. Tapping the photo opens an image chooser, and onActivityResult shrinks the
 * chosen picture, shows it and stores it in encode_image. The updateProfile task, when run, shows
 * a spinner, sends the profile with the device IMEI, and broadcasts success or failure; receivers
 * registered only while the screen is resumed turn that broadcast into a result dialog.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen where the user views and edits their own profile and picks a photo. The photo travels as
 * a Base64 PNG string in encode_image, kept in a private file across activity recreation.
 */
public class MyProfileActivity extends Activity {

	private final static String TAG = "MyProfileActivity";

	/**
	 * Request code passed to startActivityForResult when the chooser opens; onActivityResult
	 * ignores any result that does not carry it.
	 */
	private static final int PICK_IMAGE = 1;
	private TextView lblName, lblNoEmpleado, lblMovil, lblPhone, lblEmail;
	private EditText edtName, edtNoEmpleado, edtEmail, edtMovil, edtPhone;
	private Button btnUpdateProfile;
	private CheckBox chBoxName, chBoxNoEmpleado, chBoxEmail, chBoxMovil,
			chBoxPhone;
	private ImageView imgViewPhoto;
	private ViewGroup root;
	private ProfileMannager profileMannager;
	private Tecnico tecnico = null;
	/**
	 * Base64 text of the PNG-compressed picked photo. It stays null until a photo is picked in
	 * onActivityResult or read back in onRestoreInstanceState.
	 */
	private String encode_image = null;
	private updateProfile uploaderTask = null;

	/**
	 * Ids shared by showDialog, dismissDialog and onCreateDialog. They must stay distinct, because
	 * the framework caches one dialog per id.
	 */
	private static final int update_ok_dialog = 1;
	private static final int update_error_dialog = 2;
	private static final int updating_profile_dialog = 4;

	private static final String ENCODE_IMAGE = "encode_image";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show Layout
		setContentView(R.layout.mi_perfil);

		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		profileMannager = new ProfileMannager(this);

		// Looking views
		root = (ViewGroup) findViewById(R.id.layout_root);
		imgViewPhoto = (ImageView) findViewById(R.id.imgView_my_photo);
		lblName = (TextView) findViewById(R.id.lbl_my_name);
		lblNoEmpleado = (TextView) findViewById(R.id.lbl_no_empleado);
		lblMovil = (TextView) findViewById(R.id.lbl_my_cell_phone);
		lblPhone = (TextView) findViewById(R.id.lbl_my_office_phone);
		lblEmail = (TextView) findViewById(R.id.lbl_my_email);

		edtName = (EditText) findViewById(R.id.edt_name);
		edtNoEmpleado = (EditText) findViewById(R.id.edt_employeed);
		edtEmail = (EditText) findViewById(R.id.edt_email);
		edtMovil = (EditText) findViewById(R.id.edt_movil);
		edtPhone = (EditText) findViewById(R.id.edt_phone);

		btnUpdateProfile = (Button) findViewById(R.id.btn_update_profile);

		// Checkboxs
		chBoxName = (CheckBox) findViewById(R.id.chbox_edit_name);
		chBoxNoEmpleado = (CheckBox) findViewById(R.id.chbox_edit_employeed);
		chBoxEmail = (CheckBox) findViewById(R.id.chbox_edit_email);
		chBoxMovil = (CheckBox) findViewById(R.id.chbox_edit_movil);
		chBoxPhone = (CheckBox) findViewById(R.id.chbox_edit_phone);

		// Retrieve the last state
		Tecnico data = (Tecnico) getLastNonConfigurationInstance();
		// On the first start getLastNonConfigurationInstance returns null, so the profile is
		// loaded from storage. After a configuration change it returns the Tecnico from
		// onRetainNonConfigurationInstance, and only the field is restored from it.
		if (data == null)
			loadProfile();
		else
			tecnico = data;

		// assign events to views
		asignarEventos();
	}

	// Register to get profile updated
	BroadcastReceiver updateOkReciever = new BroadcastReceiver() {
		// Runs on the update-ok broadcast. It expects the progress dialog from onPreExecute to be
		// showing, dismisses it, and opens the success dialog.
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissDialog(updating_profile_dialog);
			showDialog(update_ok_dialog);

		}
	};

	/**
	 * Runs on the update-error broadcast. It swaps the progress dialog for the error dialog, whose
	 * button only closes it, so the user stays on the screen and can retry.
	 */
	BroadcastReceiver updateErrorReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissDialog(updating_profile_dialog);
			showDialog(update_error_dialog);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. While the screen is paused neither receiver is
		// registered, so a result broadcast sent then reaches neither of them.
		unregisterReceiver(updateOkReciever);
		unregisterReceiver(updateErrorReciever);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(updateOkReciever, new IntentFilter(
				updateProfile.Action_Update_Ok));
		registerReceiver(updateErrorReciever, new IntentFilter(
				updateProfile.Action_Update_Error));
	}

	/**
	 * Called by showDialog the first time each id is used. Later calls reuse the cached dialog. An
	 * unknown id yields null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {

		Dialog dialog     = null;
		Resources res     = getResources();

		switch (id) {
		case update_ok_dialog:
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.my_profile_dialog_update_ok_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(res.getString(R.string.my_profile_dialog_update_ok_message))
					.setPositiveButton(res.getString(R.string.my_profile_dialog_update_ok_button),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A successful update closes the profile screen.
									finish();
								}
							}).create();
			break;
		case update_error_dialog:
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.my_profile_dialog_update_error_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(res.getString(R.string.my_profile_dialog_update_error_message))
					.setPositiveButton(res.getString(R.string.my_profile_dialog_update_error_button),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case updating_profile_dialog:

			removeDialog(updating_profile_dialog);
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(res.getString(
					R.string.my_profile_dialog_updating_profile_message));
			// Back cannot cancel the spinner. Only one of the two receivers dismisses it.
			progressDialog.setCancelable(false);
			break;
		}
		return dialog;
	}

	// Retain data across configuration changes
	@Override
	public Tecnico onRetainNonConfigurationInstance() {
		// The returned object comes back from getLastNonConfigurationInstance in the next
		// onCreate, without a new profile load.
		return tecnico;
	}

	// Save the encode value
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the picked photo across recreation; onRestoreInstanceState decodes it back. The
		// Base64 PNG can run to megabytes, more than saved state may carry, so it goes to a private
		// file and the state only tells whether there is one.
		savedInstanceState.putBoolean(ENCODE_IMAGE, encode_image != null);
		if (encode_image != null) {
			try {
				FileOutputStream out = openFileOutput(ENCODE_IMAGE, MODE_PRIVATE);
				// getBytes uses the default charset. Base64 output is plain ASCII, so new String
				// in onRestoreInstanceState gets the same text back.
				out.write(encode_image.getBytes());
				out.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing, unreadable or undecodable value leaves the current image in place; failures
		// are only logged.
		if (savedInstanceState.getBoolean(ENCODE_IMAGE)) {
			try {
				// The buffer is sized to the whole file so that readFully reads every byte in one
				// call.
				byte[] saved = new byte[(int) getFileStreamPath(ENCODE_IMAGE).length()];
				DataInputStream in = new DataInputStream(openFileInput(ENCODE_IMAGE));
				in.readFully(saved);
				in.close();
				encode_image = new String(saved);
				// Turns the text back into PNG bytes and then into a bitmap, the reverse of the
				// steps in onActivityResult.
				byte[] bytearray = Base64.decode(encode_image);
				Bitmap bmp = BitmapFactory.decodeByteArray(bytearray, 0,
						bytearray.length);

				imgViewPhoto.setImageBitmap(bmp);

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser, or any other request code, leaves both the shown photo and
		// encode_image unchanged.
		if (requestCode == PICK_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = data.getData();
				Bitmap bmp;
				try {
					String selectedImagePath = null;

					String filemanagerstring = selectedImageUri.getPath();

					// Prefers the file path from the MediaStore DATA column and falls back to the
					// URI's own path. If both are null, a toast reports it and nothing else
					// changes.
					String selectedImagePathFromLocalFile = getPath(selectedImageUri);

					if (selectedImagePathFromLocalFile != null)
						selectedImagePath = selectedImagePathFromLocalFile;
					else if (filemanagerstring != null)
						selectedImagePath = filemanagerstring;
					else {
						Toast.makeText(this, "Unknown path", Toast.LENGTH_LONG)
								.show();
						Log.e("Bitmap", "Unknown path");

					}

					if (selectedImagePath != null) {
						try {
							// If compress or encode throws, the new bitmap is already on screen
							// while encode_image keeps its earlier value. A null bitmap from an
							// unreadable file also lands in this catch.
							bmp = decodeFile(selectedImagePath);
							imgViewPhoto.setImageBitmap(bmp);

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality argument of 100 has no effect on the
							// output.
							bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
							byte[] bytearray = baos.toByteArray();
							encode_image = Base64.encodeBytes(bytearray);

						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private String getPath(Uri uri) {

		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		// Null when no cursor, no data column or no row comes back.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				return cursor.getString(column_index);
		}
		return null;
	}

	private Bitmap decodeFile(String path) {

		// Both decoded sides must end up below this many pixels.
		final int REQUIRED_SIZE = 1024;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read into outWidth and outHeight, and no
		// pixels are allocated.
		BitmapFactory.decodeFile(path, bounds);

		int width_tmp = bounds.outWidth, height_tmp = bounds.outHeight;
		int scale = 1;

		// Halves both sides and doubles the scale until both are under 1024. For example,
		// 3000x2000 becomes 1500x1000 at scale 2, then 750x500 at scale 4, where the loop stops.
		// If the bounds could not be read, the sizes are -1, so the loop stops at once with scale
		// 1.
		while (true) {
			if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 makes the decoder keep one pixel in four per side, giving about 750x500
		// for the 3000x2000 example.
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);

	}

	// Load Profile info
	private void loadProfile() {
		// A null profile leaves the views as the layout defines them.
		Tecnico profile = profileMannager.getProfile();
		if (profile != null) {
			setProfile(profile);
		}
	}

	private void setProfile(Tecnico tecnico) {
	}


	/**
	 * Hands the update to a background thread. onPreExecute shows the spinner on the UI thread,
	 * doInBackground makes the call, and onPostExecute broadcasts one of the two actions for the
	 * activity's receivers. The task keeps its own ProfileMannager instance.
	 */
	class updateProfile extends AsyncTask<Tecnico, Void, Boolean> {

		public final static String Action_Update_Ok    = "com.melverel.xekele.ui.myrofileActivity.update_ok";
		public final static String Action_Update_Error = "com.melverel.xekele.ui.myrofileActivity.update_error";
		private ProfileMannager    profileMannager     = new ProfileMannager(MyProfileActivity.this);

		@Override
		protected void onPreExecute() {
			showDialog(updating_profile_dialog);
		}


		@Override
		protected Boolean doInBackground(Tecnico... params) {
			
			// Only the first argument is used, so execute must be given at least one Tecnico.
			Tecnico tecnico = params[0];
			
			String imei = XEKELEAplication.getImei();
			return profileMannager.updateProfile(tecnico,imei);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Intent intent = new Intent();
			if (result)
				intent.setAction(Action_Update_Ok);
			else
				intent.setAction(Action_Update_Error);
			
			// Delivery goes through a broadcast rather than a direct dialog call. A result that
			// arrives while the activity is paused therefore reaches no receiver.
			sendBroadcast(intent);
		}
	}

	private void asignarEventos() {

		final Resources res = getResources();
		
		// The chooser lists every app that can return any image type. Its result comes back to
		// onActivityResult under PICK_IMAGE.
		imgViewPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Load image from device

				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent,
							res.getString(R.string.my_profile_dialog_select_image)),PICK_IMAGE);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		// GONE hides the edit field and also frees its space in the layout. Unchecking discards
		// nothing typed so far.
		chBoxName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					edtName.setVisibility(View.VISIBLE);
				else
					edtName.setVisibility(View.GONE);
			}
		});
		chBoxNoEmpleado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					edtNoEmpleado.setVisibility(View.VISIBLE);
				else
					edtNoEmpleado.setVisibility(View.GONE);
			}
		});
		chBoxEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					edtEmail.setVisibility(View.VISIBLE);
				else
					edtEmail.setVisibility(View.GONE);
			}
		});
		chBoxMovil.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					edtMovil.setVisibility(View.VISIBLE);
				else
					edtMovil.setVisibility(View.GONE);
			}
		});
		chBoxPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					edtPhone.setVisibility(View.VISIBLE);
				else
					edtPhone.setVisibility(View.GONE);
			}
		});
		btnUpdateProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// The labels change only when focus leaves a field, not on each keystroke.
		edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasfocus) {
				if (!hasfocus)
					lblName.setText(edtName.getText().toString());

			}
		});
		edtNoEmpleado.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasfocus) {
				if (!hasfocus) 
					lblNoEmpleado.setText(res.getString(R.string.my_profile_employed_number) +
							": "+ edtNoEmpleado.getText().toString());
			}
		});
		edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasfocus) {
				if (!hasfocus)
					lblEmail.setText(res.getString(R.string.my_profile_email) +
							": " +	edtEmail.getText().toString());
			}
		});
		edtMovil.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasfocus) {
				if (!hasfocus)
					lblMovil.setText(res.getString(R.string.my_profile_movil) + ": " +
							edtMovil.getText().toString());
			}
		});
		edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasfocus) {
				// office_phone is used as a format string that takes the typed number. The result
				// is parsed as HTML so that any markup in the resource is applied.
				if (!hasfocus)
					lblPhone.setText(Html.fromHtml(String.format(
									getResources().getString(R.string.office_phone),
									edtPhone.getText().toString())));

			}
		});

	}
}
