/*
 * Walks the app's startup screens under Robolectric and records each one. A location fix is given
 * to the location manager before launch. The test then loops: it builds and shows the activity
 * named by the current intent, lets the main looper and background tasks run for five seconds,
 * prints the visible texts of the window and of any showing dialog, writes a PNG, and takes the
 * activity that one started as the next intent.
 */
package com.melverel.xekele;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the manifest's launcher activity as Android would, on the device stand-ins
 * (IMEI and stand-in server from TestXEKELEAplication, a location fix), follows each activity the
 * app starts by itself, prints each screen's activity name and visible texts, and saves a PNG of
 * each screen under target/screens. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(19.4326);
		fix.setLongitude(-99.1332);
		fix.setTime(System.currentTimeMillis());
		// Location is enabled and a fix supplied before the first activity is created, so a screen
		// that asks for a position at start gets one.
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).simulateLocation(fix);

		// The start.screens system property overrides the output directory.
		File dir = new File(System.getProperty("start.screens", "target/screens"));
		dir.mkdirs();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// At most ten screens are followed, so two activities that start each other cannot loop
		// forever.
		for (int step = 1; next != null && step <= 10; step++) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, next).setup().visible().get();
			settle(5);
			System.out.println("== screen " + step + ": " + cls.getName());
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  [dialog]");
				printTexts(dialog.getWindow().getDecorView());
			}
			save(root, new File(dir, step + "-" + cls.getSimpleName() + ".png"));
			next = shadowOf(activity).getNextStartedActivity();
			// An intent with no component, such as an implicit one, cannot be mapped to a class
			// for buildActivity, so the walk ends there.
			if (next != null && next.getComponent() == null)
				next = null;
		}
	}

	/** Runs the main looper, background tasks included, for the given seconds. */
	private static void settle(int seconds) throws InterruptedException {
		// Each pass moves the main looper 100 ms of virtual time ahead and sleeps 20 ms of real
		// time for background threads. Five seconds gives 50 passes and about one real second.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void printTexts(View v) {
		// isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void save(View root, File file) throws Exception {
		// A view that was never laid out has zero size, and Bitmap.createBitmap rejects zero
		// dimensions, so no file is written for it.
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
