package com.melverel.xekele.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.io.File;
import java.io.FileOutputStream;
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

	/** The detail pager's loading: a destination photo listed by the server is fetched from the photo host. */
	@Test
	public void destinationPhotoIsFetchedFromPhotoHostAndCached() throws Exception {
		Images.PHOTOS = XEKELEWebService.getDestinationsPhotos("1").result;
		ImageFetcher fetcher = newFetcher("fetched");
		ImageView view = new ImageView(activity);

		fetcher.loadImage(0, view);
		for (int i = 0; i < 250 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertSame(shown, ImageCache.findOrCreateCache(activity, "fetched")
				.getBitmapFromMemCache(XEKELEAplication.getDestinationPhotosBaseUrl() + Images.PHOTOS.get(0).path));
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

	@Test
	public void fileIsDecodedSampledToTheBound() throws Exception {
		File file = new File(activity.getCacheDir(), "photo.png");
		Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		source.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(file.getPath(), 100);
		assertEquals(200, bmp.getWidth());
		assertEquals(150, bmp.getHeight());
		bmp = ImageResizer.decodeSampledBitmapFromFile(file.getPath(), 50, 70);
		assertEquals(100, bmp.getWidth());
		assertEquals(75, bmp.getHeight());
	}

	@Test
	public void undecodableFileGivesNull() throws Exception {
		File file = new File(activity.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("not an image".getBytes("UTF-8"));
		out.close();

		assertNull(ImageResizer.decodeSampledBitmapFromFile(file.getPath(), 100));
		assertNull(ImageResizer.decodeSampledBitmapFromFile(new File(activity.getCacheDir(), "missing.jpg").getPath(), 100, 100));
	}

	/** Photos travel as Base64 on one line; text that is not Base64 gives no bitmap. */
	@Test
	public void photoBase64RoundTrip() {
		Bitmap source = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		String encoded = BitmapUtils.encodeBitmap(source, 70);

		assertFalse(encoded.contains("\n"));
		Bitmap decoded = BitmapUtils.decodeBitmap(encoded);
		assertNotNull(decoded);
		assertEquals(64, decoded.getWidth());
		assertNull(BitmapUtils.decodeBitmap("%% not base64 %%"));
	}

	private ImageFetcher newFetcher(String cacheName) {
		ImageFetcher fetcher = new ImageFetcher(activity, 100);
		fetcher.setAdapter(Images.imageWorkerUrlsAdapter);
		fetcher.setImageCache(ImageCache.findOrCreateCache(activity, cacheName));
		fetcher.setImageFadeIn(false);
		return fetcher;
	}
}
