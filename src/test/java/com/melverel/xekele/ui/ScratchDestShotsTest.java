package com.melverel.xekele.ui;

import static com.melverel.xekele.ui.ImageGridActivityTest.photoFile;
import static com.melverel.xekele.ui.ImageGridActivityTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchDestShotsTest {
	static void save(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(new File("/tmp/dest-shots", name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void shots() throws Exception {
		XEKELEAplication app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		app.saveCompanyCode("XK100");
		DestinationActivity2 map = Robolectric.buildActivity(DestinationActivity2.class).setup().visible().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(19.4326);
		fix.setLongitude(-99.1332);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		save(map, "1-map");
		Destination d = new Destination();
		d.latitude = 19.4326; d.longitude = -99.1332;
		final DestinationAddressActivity form = Robolectric.buildActivity(DestinationAddressActivity.class,
				new Intent(app, DestinationAddressActivity.class).putExtra("destination", d)).setup().visible().get();
		settle(() -> form.findViewById(R.id.root).getVisibility() == View.VISIBLE);
		save(form, "2-form");
		Destination d2 = XEKELEWebService.searchDestinations("D-002", "XK100").results.get(0);
		save(Robolectric.buildActivity(DestinationDetailActivity.class,
				new Intent(app, DestinationDetailActivity.class).putExtra("destination", d2)).setup().visible().get(), "3-detail");
		UnSynchronizedImagesMannager.getInstance().addImage(app, "2", photoFile(app));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("destination", d2)).setup().visible().get();
		settle(() -> Images.PHOTOS.size() == 2);
		for (int i = 0; i < 40; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
		save(grid, "4-grid");
		save(Robolectric.buildActivity(AddImageActivity.class,
				new Intent(app, AddImageActivity.class).putExtra("destination", d2)).setup().visible().get(), "5-add");
		ImageDetailActivity det = Robolectric.buildActivity(ImageDetailActivity.class,
				new Intent(app, ImageDetailActivity.class).putExtra(ImageDetailActivity.EXTRA_IMAGE, 0)).setup().visible().get();
		for (int i = 0; i < 40; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
		save(det, "6-detail");
	}
}
