package com.melverel.xekele.util;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	private FragmentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Images.PHOTOS = new ArrayList<DestinationPhotosResponse.Photo>();
	}

	/** An uploaded photo is cached under its URL (as AddImageFragment does) and shown without a fetch. */
	@Test
	public void cachedPhotoIsShownAtOnce() {
		DestinationPhotosResponse.Photo photo = new DestinationPhotosResponse.Photo();
		photo.path = "destinations/1/never-served.png";
		Images.PHOTOS.add(photo);
		Bitmap uploaded = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		ImageCache.findOrCreateCache(activity, "uploads")
				.addBitmapToCache(XEKELEAplication.getDestinationPhotosBaseUrl() + photo.path, uploaded);
		ImageView view = new ImageView(activity);

		newFetcher("uploads").loadImage(0, view);

		assertSame(uploaded, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	private ImageFetcher newFetcher(String cacheName) {
		ImageFetcher fetcher = new ImageFetcher(activity, 100);
		fetcher.setAdapter(Images.imageWorkerUrlsAdapter);
		fetcher.setImageCache(ImageCache.findOrCreateCache(activity, cacheName));
		fetcher.setImageFadeIn(false);
		return fetcher;
	}
}
