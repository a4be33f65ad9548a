/*
 * Loads the bitmaps of an adapter's items into ImageViews on AsyncTasks, as used by list and pager
 * views that recycle their ImageViews. loadImage checks the memory cache first. On a miss it
 * cancels any other load bound to the view, puts an AsyncDrawable on the view and starts a
 * BitmapWorkerTask. The view and the task find each other only through the drawable, so a task
 * whose view has moved on to another item neither decodes nor sets its result. setAdapter must be
 * called before loadImage, while the cache and the fade-in are optional.
 */
package com.melverel.xekele.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads the adapter's images into ImageViews off the main thread. The memory cache is looked up
 * first, under String.valueOf(item), and each loaded bitmap is stored there under the same key.
 */
public abstract class ImageWorker {

	/**
	 * Fade-in length in milliseconds for the TransitionDrawable in setImageBitmap.
	 */
	private static final int FADE_IN_TIME = 200;

	protected Context mContext;
	/**
	 * Null means no caching: loads are neither looked up nor stored.
	 */
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	private ImageWorkerAdapter mImageWorkerAdapter;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Sets item num of the adapter into imageView: at once when cached, otherwise when loaded.
	 */
	public void loadImage(int num, ImageView imageView) {
		Object data = mImageWorkerAdapter.getItem(num);
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}
		if (bitmap != null) {
			// A cache hit is set directly, so it never fades in, even when mFadeInBitmap is true.
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			// The placeholder has to be on the view before execute, because getAttachedImageView
			// compares against it from the worker thread.
			imageView.setImageDrawable(new AsyncDrawable(task));
			task.execute();
		}
	}

	/**
	 * Cancels the load running for imageView, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Makes the bitmap of an item; runs on a worker thread. Null when it can't be had.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Returns false when the same item is already loading into imageView; another item's load is
	 * cancelled.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			// Items are compared with equals, so two equal path strings count as the same load.
			if (data.equals(task.data)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				// The weak reference can be cleared, in which case the view is treated as having
				// no task.
				return ((AsyncDrawable) drawable).taskReference.get();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// The bitmap fades in from transparent over FADE_IN_TIME, 200 ms.
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		/**
		 * Weak, so a pending task keeps no view alive after its screen goes away.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			// Checked before the slow processBitmap, so a task that has been cancelled, or whose
			// view now waits for another item, skips the download and decode.
			if (!isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(data);
			}
			if (bitmap != null && mImageCache != null) {
				// The bitmap is cached even when the view moves on during decoding, so the next
				// loadImage of this item is a cache hit.
				mImageCache.addBitmapToCache(String.valueOf(data), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			// The view is checked again on the main thread, because it may have been rebound to
			// another item while the task ran.
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/**
		 * The view, while this task is still the one it waits for.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			// Identity with this task is what tells a recycled view, now bound to another item,
			// from one still waiting for this task.
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/**
	 * Stands in the view while its bitmap loads and tells which task loads it.
	 */
	private static class AsyncDrawable extends ColorDrawable {
		/**
		 * Weak, so the drawable left on a view does not keep a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(BitmapWorkerTask task) {
			super(Color.TRANSPARENT);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}

	/**
	 * The images a worker loads, by position.
	 */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
