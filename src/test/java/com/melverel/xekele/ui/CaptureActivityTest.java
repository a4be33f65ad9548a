package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melverel.xekele.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	/** The device's barcode scanner app: the host's part. */
	private static void installScanner(Activity activity) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), info);
	}

	/** Presses the button, answers the scanner's intent with the text, waits for the register. */
	private static void scan(Activity activity, int button, String text) throws InterruptedException {
		activity.findViewById(button).performClick();
		Intent scanIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SCAN, scanIntent.getAction());
		shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		for (int i = 0; i < 100 && activity.findViewById(R.id.register_info_panel).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void scannedDestinationUrlIsRegisteredAsInput() throws Exception {
		// Home starts attendance with no extras.
		SchedulesActivity activity = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		installScanner(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_register_output).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button_register_visits).getVisibility());

		scan(activity, R.id.button_register_input, "http://www.tracker.example/destination/D-001");

		assertEquals(View.VISIBLE, activity.findViewById(R.id.register_info_panel).getVisibility());
		String code = ((TextView) activity.findViewById(R.id.tView_register_code)).getText().toString();
		assertTrue(code, code.contains("D-001"));
		assertEquals(View.GONE, activity.findViewById(R.id.button_register_input).getVisibility());
	}

	@Test
	public void textThatIsNotADestinationUrlIsRefused() throws Exception {
		VisitsActivity activity = Robolectric.buildActivity(VisitsActivity.class).setup().get();
		installScanner(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.button_register_input).getVisibility());

		scan(activity, R.id.button_register_visits, "D-001");

		assertEquals(activity.getString(R.string.captute_activity_no_url), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.register_info_panel).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_register_visits).getVisibility());
	}

	@Test
	public void withoutScannerAppItsInstallIsOffered() {
		SchedulesActivity activity = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		activity.findViewById(R.id.button_register_output).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.must_install_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.zxing_url), shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
