/*
 * Static image helpers: loading a file downscaled toward a target size, converting a bitmap to and
 * from a Base64 JPEG string, and resolving a media Uri to its file path.
 */
package com.melverel.xekele.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	private final static String TAG = "BitmapUtils";

	public static Bitmap getPicture(String imgPath, int targetWidth,
			int targetHeight) {

		int targetW = targetWidth;
		int targetH = targetHeight;

		Log.i(TAG, "targetW: " + targetW);
		Log.i(TAG, "targetH: " + targetH);

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no pixels are decoded and the returned bitmap is null; only
		// outWidth and outHeight are used.
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		Log.i(TAG, "photoW: " + photoW);
		Log.i(TAG, "photoH: " + photoH);

		// Determine how much to scale down the image
		int scaleFactor = 1;

		if (photoH > targetHeight || photoW > targetWidth) {
			// The ratio is taken on the shorter side, so that side ends near its target. A
			// 4000x3000 photo with a target of 800x600 is landscape, so 3000/600 gives 5.
			if (photoW > photoH) {
				scaleFactor = Math.round((float) photoH / (float) targetHeight);
			} else {

				scaleFactor = Math.round((float) photoW / (float) targetWidth);
			}
		}

		Log.i(TAG, "scaleFactor: " + scaleFactor);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		bitmap = BitmapFactory.decodeFile(imgPath, bmOptions);

		return bitmap;
	}

	public static String encodeBitmap(Bitmap bmp, int quality) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality runs from 0 to 100. The JPEG bytes are then turned into text by the package's
		// Base64 helper.
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		byte[] bytearray = baos.toByteArray();

		return Base64.encodeBytes(bytearray);
	}

	public static Bitmap decodeBitmap(String encodeBitmap) {

		Bitmap bitmap = null;
		// Any exception from decoding is logged and null is returned.
		try {

			byte[] bytearray = Base64.decode(encodeBitmap);

			Log.i(TAG, "kbytes: " + bytearray.length / 1024);

			bitmap = BitmapFactory.decodeByteArray(bytearray, 0,
					bytearray.length);

		} catch (Exception e) {

			Log.e(TAG, e.toString());
		}

		return bitmap;
	}

	/**
	 * Returns null when the query gives no cursor or no row. Otherwise the path is read from the
	 * first row.
	 */
	public static String getPath(Uri uri, Activity activity) {

		String path = null;

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			// Throws IllegalArgumentException if the cursor lacks the DATA column, and it is not
			// caught here.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				path = cursor.getString(column_index);
		}

		return path;
	}
}
