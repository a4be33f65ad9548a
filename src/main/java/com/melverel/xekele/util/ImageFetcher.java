/*
 * Downloads http and https items to a temporary file in the app's cache directory and decodes that
 * file at the worker's size. Any other item is treated as a local path and handed to ImageResizer.
 * processBitmap runs on the worker thread, makes the temporary file, calls downloadToFile and then
 * decodeSampledBitmapFromFile. The file is deleted on every exit, whether the result is a bitmap,
 * null or an IOException.
 */
package com.melverel.xekele.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageResizer whose items are http URLs (photos on the photo host) or local file paths
 * (photos not synchronized yet). A URL is downloaded to a temporary file and decoded from it.
 */
public class ImageFetcher extends ImageResizer {

	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String item = String.valueOf(data);
		// Only the scheme prefix picks the branch, so an item such as "/sdcard/a2.jpg" goes to the
		// file decoder unchanged.
		if (!item.startsWith("http://") && !item.startsWith("https://")) {
			return super.processBitmap(item);
		}
		File file = null;
		try {
			// A fresh temporary name per call lets several worker tasks download at the same time
			// without sharing a file.
			file = File.createTempFile("image", null, mContext.getCacheDir());
			// A non-200 answer has already been logged by downloadToFile, so null is returned here
			// without another log line.
			if (!downloadToFile(item, file)) {
				return null;
			}
			return decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
		} catch (IOException e) {
			Log.e(TAG, item + ": " + e.toString());
			return null;
		} finally {
			// The file is null only when createTempFile itself threw, so there is nothing to
			// delete.
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Returns false, with nothing written, when the status is anything but 200. IOExceptions from
	 * connecting or copying reach the caller, which logs them and returns null.
	 */
	private boolean downloadToFile(String urlString, File file) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
		try {
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, urlString + ": HTTP " + urlConnection.getResponseCode());
				return false;
			}
			InputStream in = urlConnection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The body is copied in 8 KB chunks until read returns -1, and only the n bytes
				// read in each pass are written.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			// The connection is disconnected on every path, including the early false return and
			// any IOException.
			urlConnection.disconnect();
		}
	}
}
