package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGridActivityTest {

	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mNwWeWCFTEMLQkA5HtMgbpC+eUAAAAASUVORK5CYII=";

	/** A photo file on the device, as the picker leaves it. */
	static String photoFile(Context ctx) throws Exception {
		File file = File.createTempFile("photo", ".png", ctx.getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		out.write(Base64.getDecoder().decode(PNG));
		out.close();
		return file.getPath();
	}

	static void settle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ImageGridActivity open(Context ctx) throws InterruptedException {
		// The seeded destination D-001 (id 1) has one photo on the server.
		Destination destination = new Destination();
		destination.id = "1";
		destination.code = "D-001";
		destination.name = "Bodega Centro";
		Intent intent = new Intent(ctx, ImageGridActivity.class).putExtra("destination", destination);
		ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
		settle(() -> Images.PHOTOS.size() == 2);
		return activity;
	}

	@Test
	public void showsServerAndQueuedPhotosAndOpensOne() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		UnSynchronizedImagesMannager.getInstance().addImage(ctx, "1", photoFile(ctx));
		UnSynchronizedImagesMannager.getInstance().addImage(ctx, "2", photoFile(ctx));
		ImageGridActivity activity = open(ctx);

		assertEquals(2, Images.PHOTOS.size());
		assertTrue(Images.PHOTOS.get(0).isSync);
		assertFalse(Images.PHOTOS.get(1).isSync);
		GridView grid = (GridView) activity.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra(ImageDetailActivity.EXTRA_IMAGE, -1));
	}

	@Test
	public void queuedPhotoIsUploadedOnRequest() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		UnSynchronizedImagesMannager.getInstance().addImage(ctx, "1", photoFile(ctx));
		ImageGridActivity activity = open(ctx);
		GridView grid = (GridView) activity.findViewById(R.id.gridView);

		// A long press on a synced photo offers nothing; on the queued one it offers the upload.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> Images.PHOTOS.get(1).isSync);

		assertTrue(Images.PHOTOS.get(1).isSync);
		assertTrue(UnSynchronizedImagesMannager.getInstance().getAll(ctx).isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(SynchronizeImageFragment.TAG));
	}
}
