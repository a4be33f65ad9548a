package com.melverel.xekele.ui;

import static com.melverel.xekele.ui.ImageGridActivityTest.photoFile;
import static com.melverel.xekele.ui.ImageGridActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse.Photo;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Deleting photos, through ImageDetailActivity as the grid opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DestinationsImagesFragmentActivityTest {

	private static ImageDetailActivity openDetail(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
				.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
		return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().visible().get();
	}

	@Test
	public void swipedToQueuedPhotoIsDeletedOnTheDevice() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Images.PHOTOS = XEKELEWebService.getDestinationsPhotos("1").result;
		Images.PHOTOS.add(UnSynchronizedImagesMannager.getInstance().addImage(ctx, "1", photoFile(ctx)));
		ImageDetailActivity activity = openDetail(0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());

		activity.findViewById(R.id.btn_delete).performClick();

		assertEquals(1, Images.PHOTOS.size());
		assertTrue(Images.PHOTOS.get(0).isSync);
		assertTrue(UnSynchronizedImagesMannager.getInstance().getAll(ctx).isEmpty());
		assertEquals(1, pager.getAdapter().getCount());
	}

	private static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2, x = pager.getWidth() - 10;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 10f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void syncedPhotoIsShownAndDeletedOnTheServer() throws Exception {
		Images.PHOTOS = XEKELEWebService.getDestinationsPhotos("1").result;
		ImageDetailActivity activity = openDetail(0);
		// The page loads the photo from the photo host.
		final ImageView page = (ImageView) activity.findViewById(R.id.imageView);
		settle(() -> page.getDrawable() instanceof BitmapDrawable);
		assertTrue(page.getDrawable() instanceof BitmapDrawable);

		activity.findViewById(R.id.btn_delete).performClick();
		settle(() -> Images.PHOTOS.isEmpty());

		assertTrue(Images.PHOTOS.isEmpty());
		assertTrue(XEKELEWebService.getDestinationsPhotos("1").result.isEmpty());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void photoTheServerDoesNotDeleteIsKept() throws Exception {
		Photo gone = new Photo();
		gone.id = "999";
		gone.path = "photos/999.png";
		Images.PHOTOS = new ArrayList<Photo>();
		Images.PHOTOS.add(gone);
		ImageDetailActivity activity = openDetail(0);

		activity.findViewById(R.id.btn_delete).performClick();
		settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.removing_photo_error_message),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		assertEquals(1, Images.PHOTOS.size());
	}
}
