/*
 * Deletes photos from the shared Images.PHOTOS list. A synced photo goes through the DeletePhoto
 * task against the web service; an unsynced one is dropped at once through
 * UnSynchronizedImagesMannager. Both paths remove it from the list and end in onDeleteSuccesfull.
 * As the SynchronizeImageFragment callbacks, the class shows a spinner before an upload;
 * afterwards it removes the fragment and reports success or shows an error dialog. All dialogs go
 * through showDialog with the four ids below.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DeleteDestinationPhotoResponse;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.webservice.XEKELEWebService;

/**
 * Base of the screens that show the photos of Images.PHOTOS. It deletes a photo, on the server
 * when it is synced and from the local queue when it is not, and hosts SynchronizeImageFragment.
 * Subclasses set their own content.
 */
public abstract class DestinationsImagesFragmentActivity extends FragmentActivity
		implements SynchronizeImageFragment.SynchronizeImageCallBacks {

	/**
	 * Ids handled by onCreateDialog here; any other id yields null from it.
	 */
	private final int deleting_photo_dialog = 100;
	private final int delete_error_dialog = 101;
	private final int synchronizing_photo_dialog = 102;
	private final int synchronize_error_dialog = 103;

	protected abstract void onDeleteSuccesfull();

	protected abstract void onSynchronizeSucccesfull();

	public void onDeleteImage(int position) {
		DestinationPhotosResponse.Photo photo = Images.PHOTOS.get(position);
		// Only a synced photo needs the server call; an unsynced one is dropped locally, with no
		// dialog.
		if (photo.isSync) {
			new DeletePhoto(photo).execute();
		} else {
			UnSynchronizedImagesMannager.getInstance().removeImage(this, photo);
			// Removed by position here, while DeletePhoto removes by object, since the position
			// may not hold by the time the task ends.
			Images.PHOTOS.remove(position);
			onDeleteSuccesfull();
		}
	}

	@Override
	public void onPreSynchronize() {
		showDialog(synchronizing_photo_dialog);
	}

	@Override
	public void onPostSynchronize(UploadDestinationPhotoResponse response) {
		dismissDialog(synchronizing_photo_dialog);
		// Looked up by tag, since the callback carries no reference to the fragment.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(SynchronizeImageFragment.TAG);
		if (fragment != null) {
			// Removed once done, so a recreated screen does not upload the photo again.
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
		// A null response, or a result of "-1" or "-2", shows the error dialog; any other result
		// counts as success.
		if (response != null && !"-1".equals(response.result) && !"-2".equals(response.result)) {
			onSynchronizeSucccesfull();
		} else {
			showDialog(synchronize_error_dialog);
		}
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case deleting_photo_dialog:
			dialog = progressDialog(getString(R.string.remove_photo));
			break;
		case synchronizing_photo_dialog:
			dialog = progressDialog(getString(R.string.uploading_photo));
			break;
		case delete_error_dialog:
			dialog = errorDialog(R.string.removing_photo_error_title, R.string.removing_photo_error_message);
			break;
		case synchronize_error_dialog:
			dialog = errorDialog(R.string.photo_send_error_title, R.string.photo_send_error_message);
			break;
		}
		return dialog;
	}

	/**
	 * Shared by both spinners; not cancelable, so each stays up until dismissDialog.
	 */
	protected Dialog progressDialog(String message) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	protected Dialog errorDialog(int title, int message) {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(title))
				.setMessage(getString(message))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					// The OK button only closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
	}

	class DeletePhoto extends AsyncTask<Void, Void, DeleteDestinationPhotoResponse> {

		private final DestinationPhotosResponse.Photo photo;

		DeletePhoto(DestinationPhotosResponse.Photo photo) {
			this.photo = photo;
		}

		@Override
		protected void onPreExecute() {
			showDialog(deleting_photo_dialog);
		}

		@Override
		protected DeleteDestinationPhotoResponse doInBackground(Void... params) {
			// Runs off the main thread with the photo's server id.
			return XEKELEWebService.deleteDestinationPhoto(photo.id);
		}

		@Override
		protected void onPostExecute(DeleteDestinationPhotoResponse response) {
			// Dismissed before the isFinishing check, so the spinner is always taken down.
			dismissDialog(deleting_photo_dialog);
			if (isFinishing()) {
				return;
			}
			// Only result 1 means the server deleted it.
			if (response != null && response.result == 1) {
				Images.PHOTOS.remove(photo);
				onDeleteSuccesfull();
			} else {
				showDialog(delete_error_dialog);
			}
		}
	}
}
