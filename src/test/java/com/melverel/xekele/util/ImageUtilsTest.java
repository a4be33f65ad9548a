/*
 * Uses one FragmentActivity and the shared static Images.PHOTOS list to test two image helpers.
 * One is ImageFetcher serving a photo from a named cache, and the other is BitmapUtils.getPath on
 * a content URI that has no row.
 */
package com.melverel.xekele.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	private FragmentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// PHOTOS is static and outlives each test, so it is replaced before every test.
		Images.PHOTOS = new ArrayList<DestinationPhotosResponse.Photo>();
	}

	/** An uploaded photo is cached under its URL (as AddImageFragment does) and shown without a fetch. */
	@Test
	public void cachedPhotoIsShownAtOnce() {
		DestinationPhotosResponse.Photo photo = new DestinationPhotosResponse.Photo();
		// A path that is never served means the bitmap can come only from the cache.
		photo.path = "destinations/1/never-served.png";
		Images.PHOTOS.add(photo);
		Bitmap uploaded = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		// The cache key is the destination photo base URL followed by the photo's path.
		ImageCache.findOrCreateCache(activity, "uploads")
				.addBitmapToCache(XEKELEAplication.getDestinationPhotosBaseUrl() + photo.path, uploaded);
		ImageView view = new ImageView(activity);

		// Index 0 is the one photo just added.
		newFetcher("uploads").loadImage(0, view);

		// assertSame requires the very object that was cached, not a fresh decode of it.
		assertSame(uploaded, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** A picked item the media store has no row for, e.g. a removed one, has no path. */
	@Test
	public void pickWithoutMediaRowHasNoPath() {
		Uri removed = Uri.parse("content://media/external/images/media/7");
		RoboCursor noRows = new RoboCursor();
		noRows.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		noRows.setResults(new Object[0][]);
		// The resolver answers queries for this URI with the DATA column and no rows.
		shadowOf(activity.getContentResolver()).setCursor(removed, noRows);

		assertNull(BitmapUtils.getPath(removed, activity));
	}

	private ImageFetcher newFetcher(String cacheName) {
		ImageFetcher fetcher = new ImageFetcher(activity, 100);
		fetcher.setAdapter(Images.imageWorkerUrlsAdapter);
		fetcher.setImageCache(ImageCache.findOrCreateCache(activity, cacheName));
		// With fade-in off, the view's drawable can be cast straight to BitmapDrawable.
		fetcher.setImageFadeIn(false);
		return fetcher;
	}
}
