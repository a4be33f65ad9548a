/*
 * A headless fragment that uploads one photo, taken from Images.PHOTOS by position, and reports
 * the start and end to its host activity through SynchronizeImageCallBacks. newInstance stores the
 * position in the arguments, and onCreate starts a SynchronizePhoto task. The task decodes,
 * encodes and uploads on a background thread, and on the UI thread marks the photo as synced when
 * the server accepts it. Retaining the instance keeps the running task across activity recreation,
 * while onAttach and onDetach swap the callback target.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.util.BitmapUtils;
import com.melverel.xekele.util.ImageResizer;
import com.melverel.xekele.webservice.XEKELEWebService;

public class SynchronizeImageFragment extends Fragment {

	public static final String TAG = "SynchronizeImageFragment";

	/**
	 * The position is an index into Images.PHOTOS and is read back from the arguments in onCreate.
	 */
	public static SynchronizeImageFragment newInstance(int position){
		SynchronizeImageFragment f = new SynchronizeImageFragment();		
		Bundle args = new Bundle();
		args.putInt("position", position);		
		f.setArguments(args);
		return f;
	}
	
	public interface SynchronizeImageCallBacks{
		public void onPreSynchronize();
		public void onPostSynchronize(UploadDestinationPhotoResponse response);
	}

	/**
	 * Null while detached or when the host does not implement the interface; each use checks for
	 * null first.
	 */
	private SynchronizeImageCallBacks mCallBacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// isInstance is checked before casting, so a host without the interface gets no callbacks
		// instead of a ClassCastException.
		if (SynchronizeImageCallBacks.class.isInstance(activity)) {
			mCallBacks = (SynchronizeImageCallBacks) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();    
		// Cleared so the task never calls into a destroyed activity; the next onAttach sets it
		// again.
		mCallBacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		// A retained fragment is not created again on configuration change, so this onCreate, and
		// with it the upload, runs once per instance.
		setRetainInstance(true);		
		int mPosition = getArguments().getInt("position");
		SynchronizePhoto synTask = new SynchronizePhoto(mPosition);
		synTask.execute();
	}
	
	/**
	 * An inner class, so it reads the fragment's current mCallBacks and can call the fragment's
	 * setRetainInstance.
	 */
	class SynchronizePhoto extends AsyncTask<Void, Void, UploadDestinationPhotoResponse> {
		private final XEKELEAplication app;
		private final int imageSize;
		private final int position;		
		
		public SynchronizePhoto(int position) {
			this.position = position;
			// The application and size are taken when the task is built, while the fragment is
			// attached on the UI thread; later the fragment may be detached.
			app = (XEKELEAplication)getActivity().getApplicationContext();
			imageSize = app.getUploadImageSize();
		}
		
		@Override
		protected void onPreExecute() {			
			if (mCallBacks!=null) {
				mCallBacks.onPreSynchronize();				
			}
		}
		
		@Override
		protected UploadDestinationPhotoResponse doInBackground(Void... params) {
			UploadDestinationPhotoResponse response = null;
			// A null list, an out-of-range position or a file that can't be decoded returns null,
			// and the callback receives that null.
			if (Images.PHOTOS!=null && position<Images.PHOTOS.size()) {
				DestinationPhotosResponse.Photo photo = Images.PHOTOS.get(position);
				Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(photo.path, imageSize);				
				int quality = app.getUploadImageQuality();
				if (bmp != null) {
					String encode_image = BitmapUtils.encodeBitmap(bmp, quality);
					response = XEKELEWebService.uploadDestinationPhoto(photo.idDestinto, encode_image);
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(
				UploadDestinationPhotoResponse response) {
			if (response!=null) {
				// Results "-1" and "-2" count as failure; any other value is taken as the photo's
				// new server id. For example, result "57" gives photo.id "57", the server's path
				// and isSync true.
				if (!"-1".equals(response.result) && !"-2".equals(response.result)) {
					// Re-reads the list at the same index on the UI thread, so the list is
					// expected to hold the same photo there.
					DestinationPhotosResponse.Photo photo = Images.PHOTOS.get(position);
					UnSynchronizedImagesMannager.getInstance().removeImage(app, photo);					
					photo.isSync = true;
					photo.id = response.result;
					photo.path = response.path;
				}
			}
			
			if (mCallBacks!=null) {
				mCallBacks.onPostSynchronize(response);
			}
			
			// Retention is switched off once the single upload is done.
			setRetainInstance(false);
		}
		
	}

}
