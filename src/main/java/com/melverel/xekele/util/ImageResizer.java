/*
 * Decodes image files at a size close to a square target instead of at full resolution. The
 * constructor sets width and height to the same imageSize. processBitmap passes
 * String.valueOf(item) as the path, and the two static decoders are shared with ImageFetcher.
 */
package com.melverel.xekele.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker whose items are image file paths, decoded down to the worker's size.
 */
public class ImageResizer extends ImageWorker {

	/**
	 * Width and height decoding targets, in pixels. Subclasses read them and pass them to
	 * decodeSampledBitmapFromFile.
	 */
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageSize) {
		super(context);
		mImageWidth = imageSize;
		mImageHeight = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	/**
	 * Same as decodeSampledBitmapFromFile(path, maxSize, maxSize).
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int maxSize) {
		return decodeSampledBitmapFromFile(path, maxSize, maxSize);
	}

	/**
	 * Reads the image's size first, then decodes it sampled down by the largest power of two that
	 * keeps it at least reqWidth x reqHeight (a 4000x3000 photo asked at 800x800 is decoded at
	 * 2000x1500). Returns null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode with inJustDecodeBounds only fills outWidth and outHeight and allocates
		// no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing or undecodable file leaves the bounds at zero or below, which yields null
		// before any pixel decode is tried.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		// The sample size doubles only while the next halving still meets both targets. A 1000x500
		// image asked at 800x800 fails the first test (500 < 800), so it is decoded at full size
		// with inSampleSize 1.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		// Bounds mode has to be switched off again, or the second decode would also return no
		// bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
