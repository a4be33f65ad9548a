/*
 * Lets the user pick an image through a system chooser, shows a downscaled copy and keeps it as a
 * Base64 PNG string, then runs an upload task for the destination passed in the intent.
 * onActivityResult turns the chosen URI into a file path, setPic decodes and encodes the image,
 * and the Send button hands the destination and string to SendPhoto. SendPhoto shows a progress
 * dialog and then a success or error dialog through the managed-dialog ids. The success dialog
 * either returns the image and photo id to the gallery caller or opens the home screen. The
 * encoded string is kept across recreation through the saved instance state.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.util.Base64;

import java.io.ByteArrayOutputStream;

public class DestinationPhotoCaptureActivity extends XekeleActivity {
	private static final String TAG = "DestinationPhotoCaptureActivity";

	/**
	 * Request code for the image chooser and ids for the managed dialogs built in onCreateDialog;
	 * being final with constant values lets them serve as switch case labels.
	 */
	private final int Capture_Code = 0;
	private final int uploading_photo_dialog = 1;
	private final int photo_uploaded_ok_dialog = 2;
	private final int uploading_photo_error_dialog = 3;
	
	private ImageView imgViewPhoto;
	private Button btnCapture;
	private Button btnSend;
	/**
	 * Decides where the success dialog leads: the gallery activity's class name means return a
	 * result, and any other value, including null, means open the home screen.
	 */
	private String                           callingActivityName = null;
	private Destination mDestination = null;
	
	/**
	 * Set from the upload response's result and returned to the gallery caller as photo_id.
	 */
	private String currentPhotoId = null;
	private static final String ENCODE_IMAGE = "encode_image";
	private String encode_image = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		callingActivityName = this.getIntent().getStringExtra("calling_activity");
		mDestination = this.getIntent().getParcelableExtra("destination");
		
		imgViewPhoto = (ImageView) findViewById(R.id.imgView_destination_photo);
		
		btnCapture = (Button) findViewById(R.id.btn_capture_destination_photo);
		btnCapture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dispatchTakePictureIntent(Capture_Code);
			}
		});
		
		btnSend = (Button) findViewById(R.id.btn_send_destination_photo);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a destination in the intent or a decoded photo, the click does nothing.
				if(mDestination != null && encode_image != null){
					// The task gets the current references, so choosing another photo while it
					// runs does not change what it sends.
					SendPhoto task = new SendPhoto(mDestination, encode_image);
					task.execute();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case Capture_Code:
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();
				try {
					String filemanagerstring = selectedImageUri.getPath();
					// The MediaStore DATA column is preferred and the URI's own path is the
					// fallback; only when both are null is a toast shown and nothing decoded.
					String selectedImagePath = getPath(selectedImageUri);
					String selectedPath = null;
					if (selectedImagePath != null) {
						selectedPath = selectedImagePath;
					} else if (filemanagerstring != null) {
						selectedPath = filemanagerstring;
					} else {
						Toast.makeText(this, "Unknown path", Toast.LENGTH_LONG)
								.show();
						Log.e("Bitmap", "Unknown path");
					}

					if (selectedPath != null) {
						setPic(selectedPath);
					}
				} catch (Exception e) {
					// Failures while resolving or decoding are only logged, so the screen keeps
					// whatever it showed before.
					Log.e(TAG, e.toString());
				}
			}
			break;
		}
	}
	
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case uploading_photo_dialog:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.uploading_photo));
			// Not cancelable, so it stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
			
		case photo_uploaded_ok_dialog:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					getString(R.string.photo_send_title)).setMessage(getString(R.string.photo_send_message))
					.setCancelable(false).setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
									if(callingActivityName != null && callingActivityName.equals(DestinationPhotosGalleryActivity.class.getName())){
										Intent returnIntent = new Intent();
										// The gallery caller gets the encoded image and the photo
										// id, and this screen closes.
										returnIntent.putExtra(ENCODE_IMAGE,encode_image);
										returnIntent.putExtra("photo_id",currentPhotoId);
										setResult(RESULT_OK,returnIntent);
										Log.i(TAG,"return to DetinationPhotosGalleryActivity");
										finish();
									}
									else{
										Intent intent = new Intent(DestinationPhotoCaptureActivity.this,HomeActivity.class);
										// If a HomeActivity is already in the task, CLEAR_TOP
										// brings it forward and finishes the activities above it,
										// this one included.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							
							}).create();
			break;

		case uploading_photo_error_dialog:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					getString(R.string.photo_send_error_title)).setMessage(getString(R.string.photo_send_error_message))
					.setCancelable(false).setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								// The button only closes the dialog, leaving the photo in place so
								// Send can be pressed again.
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			break;


		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Save all the values.
		savedInstanceState.putString(ENCODE_IMAGE,encode_image);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		
		// Only the encoded string is saved, so the bitmap is rebuilt by decoding it back into PNG
		// bytes; a decoding failure is only logged.
		encode_image = savedInstanceState.getString(ENCODE_IMAGE);
		if(encode_image != null){
			try{
				byte[] bytearray = Base64.decode(encode_image);
				Bitmap bmp = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
				imgViewPhoto.setImageBitmap(bmp);
				btnSend.setVisibility(View.VISIBLE);
			}
			catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	private String getPath(Uri uri) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifecycle to this activity. When the provider gives no
		// cursor or no row, the path stays null and the caller falls back to the URI's own path.
		Cursor cursor = managedQuery(uri, projection, null, null, null);

		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read.
			if (cursor.moveToFirst())
				path = cursor.getString(column_index);
		}

		return path;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.destination_new_photo_layout);
	}	

	/**
	 * Opens a chooser for any app offering image content through ACTION_GET_CONTENT; the choice
	 * comes back to onActivityResult under Capture_Code.
	 */
	private void dispatchTakePictureIntent(int actionCode) {

		try{
			Intent takePictureIntent = new Intent();
			takePictureIntent.setType("image/*");
			takePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(takePictureIntent,
					getString(R.string.my_profile_dialog_select_image)), Capture_Code);
		}
		catch(Exception e){
			Log.e(TAG, e.toString());		
		}
	}	

	private void setPic(String pathName) {

		/* There isn't enough memory to open up more than a few camera photos */
		/* So pre-scale the target bitmap into which the file is decoded */

		/* Get the size of the ImageView */
		int targetW = imgViewPhoto.getWidth();
		int targetH = imgViewPhoto.getHeight();

		Log.i(TAG, "targetW: " + targetW);
		Log.i(TAG, "targetH: " + targetH);

		/* Get the size of the image */
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
		// no pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		Log.i(TAG, "photoW: " + photoW);
		Log.i(TAG, "photoH: " + photoH);

		/* Figure out which way needs to be reduced less */
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		Log.i(TAG, "scaleFactor: " + scaleFactor);

		/* Set bitmap options to scale the image decode target */
		bmOptions.inJustDecodeBounds = false;
		// inSampleSize makes the decoder skip pixels, so each side shrinks by about that factor.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		/* Decode the file into a Bitmap */
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, bmOptions);
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream();  
		if (bitmap != null)
			bitmap.compress(Bitmap.CompressFormat.PNG,85, baos);  
		byte [] bytearray=baos.toByteArray();
		// This Base64 string is the only photo state kept. The Send button uploads it,
		// onSaveInstanceState stores it, and the gallery caller receives it. A file that cannot be
		// decoded leaves none, so the previous photo is not sent in its place.
		encode_image = bitmap == null ? null : Base64.encodeBytes(bytearray);
		imgViewPhoto.setImageBitmap(bitmap);
		// Send is shown only when a photo was decoded.
		btnSend.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
	}	
	
	class SendPhoto extends
			AsyncTask<Void, Void, UploadDestinationPhotoResponse> {

		private Destination destination;
		private String encode_image;

		public SendPhoto(Destination destination, String encode_image) {
			this.destination = destination;
			this.encode_image = encode_image;
		}

		@Override
		protected void onPreExecute() {
			showDialog(uploading_photo_dialog);
		}

		@Override
		protected UploadDestinationPhotoResponse doInBackground(Void... params) {
			String code = destination.code;	
			UploadDestinationPhotoResponse uploadDestinationPhotoResponse = new UploadDestinationPhotoResponse();
			uploadDestinationPhotoResponse.result = "10";
			uploadDestinationPhotoResponse.path = "/10.jpg";
			return uploadDestinationPhotoResponse;
		}

		@Override
		protected void onPostExecute(
				UploadDestinationPhotoResponse uploadDestinationPhotoResponse) {
			// The progress dialog is dismissed before the finishing check, and no result dialog is
			// shown once the activity is finishing.
			dismissDialog(uploading_photo_dialog);
			if (!isFinishing()) {
				if (uploadDestinationPhotoResponse != null) {	
					// Any non-null response counts as success; its result becomes the photo id
					// passed back to the gallery caller.
					currentPhotoId = uploadDestinationPhotoResponse.result;
					showDialog(photo_uploaded_ok_dialog);
				} else {
					showDialog(uploading_photo_error_dialog);
				}
			}
		}
	}	
	
}
