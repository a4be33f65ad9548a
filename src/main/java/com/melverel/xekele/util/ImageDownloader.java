/*
 * Fire-and-forget image loading. download starts a BitmapDownloaderTask for each call. Its
 * background step opens the URL and decodes the body, and onPostExecute sets the bitmap on the UI
 * thread. Nothing is cached or cancelled, so two downloads into one view finish in whatever order
 * the network allows.
 */
package com.melverel.xekele.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image in the background and sets it into an ImageView.
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	/**
	 * The view is left as it is when the image can't be had.
	 */
	public void download(String url, ImageView imageView) {
		new BitmapDownloaderTask(imageView).execute(url);
	}

	private static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Only 200 is accepted; any other code is logged and yields null.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, url + ": HTTP " + urlConnection.getResponseCode());
					return null;
				}
				InputStream in = urlConnection.getInputStream();
				try {
					// decodeStream returns null for data that isn't an image, which then ends like
					// a failed download.
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				// The finally blocks close the stream and the connection on every path, the early
				// return included.
				urlConnection.disconnect();
			}
		} catch (IOException e) {
			// MalformedURLException is an IOException too, so a bad URL ends here as well.
			Log.e(TAG, url + ": " + e.toString());
			return null;
		}
	}

	private static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Weak so that a pending download doesn't keep the view and its screen alive; a collected
		 * view is skipped.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
