/*
 * Memory-only bitmap store. findOrCreateCache keeps one ImageCache per name in a static map and
 * sizes it on the first request. Callers then add and read bitmaps by key, and the LruCache evicts
 * the least recently used ones once their kilobytes exceed the limit.
 */
package com.melverel.xekele.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * A memory cache of bitmaps, one per name for the whole process, so it outlives configuration
 * changes and is shared by the screens that use the same name.
 */
public class ImageCache {

	/**
	 * Static, so the caches live as long as the process; findOrCreateCache reads and fills the map
	 * under the class lock.
	 */
	private static final Map<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(int maxKiloBytes) {
		mMemoryCache = new LruCache<String, Bitmap>(maxKiloBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in kilobytes to match the limit's unit; a bitmap under 1 KB counts as 0.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * The cache of that name, made on first use with an eighth of the application's memory.
	 */
	public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
		ImageCache cache = sCaches.get(uniqueName);
		if (cache == null) {
			int memoryClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// memoryClass is in megabytes, so 32 MB gives 32 × 1024 / 8 = 4096 KB; later calls
			// keep the size of the first.
			cache = new ImageCache(memoryClass * 1024 / 8);
			sCaches.put(uniqueName, cache);
		}
		return cache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// LruCache rejects null keys and values, so nulls are ignored here instead.
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
