/*
 * Lets the user choose an image through a chooser for any app that answers a get-content request,
 * previews it, and on the add button either uploads it at once or queues it. An upload happens
 * only on a connected Wi-Fi network: the file is decoded down to the app's configured maximum
 * size. SendPhoto then encodes it at the configured quality and sends it in the background, and on
 * success appends a Photo to the shared Images.PHOTOS list and caches the bitmap. On any other
 * network state, the path is handed to UnSynchronizedImagesMannager, the returned photo is
 * appended to the same list, and the activity closes. The instance is retained, so the chosen path
 * and a running task survive configuration changes, while mCallBacks always points at the
 * currently attached host or is null.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.util.BitmapUtils;
import com.melverel.xekele.util.ImageCache;
import com.melverel.xekele.util.ImageResizer;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.ArrayList;

public class AddImageFragment extends Fragment {
	/**
	 * Null while detached or when the host does not implement the interface; every call through it
	 * is null-checked.
	 */
	private SendPhotoCallBacks mCallBacks;
	/**
	 * Request code sent with the chooser and matched in onActivityResult.
	 */
	private final int ADD_Code = 0;
	private Destination mDestination;
	private ImageView imageView;
	/**
	 * Set only by setPicture; null means nothing usable is chosen, and the add button then refuses
	 * to upload.
	 */
	private String mFilepath;
	private static final String IMAGE_CACHE_DIR = "images";
	

	private static final String TAG = "AddImageFragment";

	/**
	 * The destination travels in the arguments bundle, so it is restored with the fragment;
	 * onCreate reads it back.
	 */
	public static AddImageFragment newInstance(Destination destination) {
		AddImageFragment fragment = new AddImageFragment();
		Bundle args = new Bundle();
		args.putParcelable("destination", destination);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// A host without the interface is still accepted but gets no progress notifications.
		if (SendPhotoCallBacks.class.isInstance(activity)) {
			mCallBacks = (SendPhotoCallBacks) activity;
		}

	}

	@Override
	public void onDetach() {

		super.onDetach();
		mCallBacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it mFilepath and mDestination, across activity recreation,
		// so onCreateView can redraw the earlier choice.
		setRetainInstance(true);

		mDestination = getArguments() != null ? getArguments().getParcelable("destination") : null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.add_image_fragment, container, false);

		imageView = (ImageView) v.findViewById(R.id.imageView);

		// The preview is deferred with post because setPicture sizes the decode from the view's
		// width and height, which are zero until the view is laid out.
		if(mFilepath != null){
			imageView.post(new Runnable() {

				@Override
				public void run() {

					 setPicture(mFilepath);
				}
			});
		}

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dispatchTakePictureIntent();

			}
		});

		Button btnAdd = (Button) v.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mFilepath == null) {
					Toast.makeText(getActivity(), getString(R.string.must_pick_image), Toast.LENGTH_LONG).show();
				} else {
					doUploadImage(mDestination.id, mFilepath);
				}

			}
		});

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick, or a result for another request code, leaves the current selection
		// untouched.
		if (requestCode == ADD_Code && resultCode == Activity.RESULT_OK) {

			Uri selectedImageUri = data.getData();
			String filePath = null;

			try {

				String filemanagerstring = selectedImageUri.getPath();

				// The path resolved by BitmapUtils is preferred, and the URI's own path is only a
				// fallback; if both are null, filePath stays null and setPicture ignores it.
				String selectedImagePath = BitmapUtils.getPath(selectedImageUri, this.getActivity());

				if (selectedImagePath != null) {
					filePath = selectedImagePath;
					Log.i("Bitmap path", filePath);
				} else if (filemanagerstring != null) {
					filePath = filemanagerstring;
					Log.i("Bitmap path", filePath);
				} else {
					Toast.makeText(this.getActivity(), "Unknown path", Toast.LENGTH_LONG).show();
					Log.e("Bitmap", "Unknown path");
				}

				setPicture(filePath);

			} catch (Exception e) {

				Log.e("AddImageFragment", e.toString());
			}

		}

	}

	private void doUploadImage(String destinationId, String path) {

		ConnectivityManager connMgr = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Mobile data or no connection at all sends the image to the unsynchronized queue instead
		// of uploading.
		if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

			int max_size = ((XEKELEAplication) this.getActivity().getApplicationContext()).getUploadImageSize();
			Log.i(TAG, "preferences image max size: " + max_size);
			// The bitmap is decoded here on the UI thread; only encoding and sending happen in the
			// background.
			Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(path, max_size);

			SendPhoto photoUploder = new SendPhoto(mDestination, bitmap, ImageCache.findOrCreateCache(this.getActivity(), IMAGE_CACHE_DIR));
			photoUploder.execute();

		} else {
			// The queued photo is added to the shared list at once, and the activity closes
			// without any dialog.
			DestinationPhotosResponse.Photo photo = UnSynchronizedImagesMannager.getInstance().addImage(this.getActivity(), destinationId, path);
			Images.PHOTOS.add(photo);
			this.getActivity().finish();
		}

	}

	private void dispatchTakePictureIntent() {

		try {
			// Picks an existing image of any type through a chooser; the result arrives in
			// onActivityResult under ADD_Code.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// we will handle the returned data in onActivityResult
			startActivityForResult(Intent.createChooser(intent, getString(R.string.my_profile_dialog_select_image)), ADD_Code);
		} catch (Exception e) {

			Log.e(TAG, e.toString());
		}

	}

	private void setPicture(String filePath) {

		if (filePath != null) {
			mFilepath = filePath;
			// The preview is decoded to the view's current size, not to the upload size used in
			// doUploadImage.
			Bitmap picture = ImageResizer.decodeSampledBitmapFromFile(filePath, imageView.getWidth(), imageView.getHeight());
			// A file that is no image is not kept, so it is neither sent nor queued.
			if (picture == null)
				mFilepath = null;
			imageView.setImageBitmap(picture);
		}

	}

	/**
	 * Inner, not static, so it reads mCallBacks from the fragment at each callback and reaches
	 * whichever activity is attached by then.
	 */
	class SendPhoto extends AsyncTask<Void, Void, UploadDestinationPhotoResponse> {

		private final Destination destination;
		private final Bitmap bitmap;
		private final ImageCache imageCache;
		private final int quality;

		public SendPhoto(Destination destination, Bitmap bitmap, ImageCache imageCache) {

			this.destination = destination;
			this.bitmap = bitmap;
			this.imageCache = imageCache;
			// Read here on the UI thread: while the task runs the fragment may be detached.
			this.quality = ((XEKELEAplication) getActivity().getApplicationContext()).getUploadImageQuality();
		}

		/**
		 * Runs on the UI thread before doInBackground, which lets the host show its progress
		 * dialog first.
		 */
		@Override
		protected void onPreExecute() {

			if (mCallBacks != null) {
				mCallBacks.onPreExecute();
			}

		}

		/**
		 * Encoding and the network call run off the UI thread; the returned response may be null,
		 * and onPostExecute handles that.
		 */
		@Override
		protected UploadDestinationPhotoResponse doInBackground(Void... params) {

			String destination_id = destination.id;
			String encode_image = BitmapUtils.encodeBitmap(bitmap, quality);

			return XEKELEWebService.uploadDestinationPhoto(destination_id, encode_image);
		}

		@Override
		protected void onPostExecute(UploadDestinationPhotoResponse response) {

			if (response != null && !"-1".equals(response.result) && !"-2".equals(response.result)) {
				DestinationPhotosResponse.Photo photo = new DestinationPhotosResponse.Photo();
				// The server's result string becomes the photo id, and the returned path is kept
				// for building its URL.
				photo.id = response.result;
				photo.path = response.path;
				// The shared list may not exist yet, so it is created before the first add.
				if (Images.PHOTOS == null) {
					Images.PHOTOS = new ArrayList<DestinationPhotosResponse.Photo>();
				}
				Images.PHOTOS.add(photo);

				if (bitmap != null && imageCache != null) {
					// The bitmap is cached under the full URL made from the base URL and the
					// returned path.
					String url = XEKELEAplication.getDestinationPhotosBaseUrl() + photo.path;
					imageCache.addBitmapToCache(url, bitmap);
				}

			}

			// Called after the list update, so the host sees the new photo when it reacts to the
			// result.
			if (mCallBacks != null) {
				mCallBacks.onPostExecute(response);
			}

		}

	}

	/**
	 * Implemented by the hosting activity to follow one upload: onPreExecute before the send, and
	 * onPostExecute with the response, which may be null.
	 */
	public interface SendPhotoCallBacks {

		public void onPreExecute();

		public void onPostExecute(UploadDestinationPhotoResponse response);

	}
}
