package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.ApplicationUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateAvailableActivityTest {

	private static final String APK = "http://www.tracker.example:6401/apk/xekele-99.apk";

	@Test
	public void pendingUpdateShowsTheVersionAndOpensItsLinks() {
		XEKELEAplication app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		ApplicationUpdate update = new ApplicationUpdate();
		update.setCode(99);
		update.setName("9.9");
		update.setDescription("Fotos de destinos");
		update.setUrl(APK);
		app.setLatestUpdate(update);

		// The splash's pending-update dialog sends the update to this screen.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		UpdateAvailableActivity activity = Robolectric.buildActivity(UpdateAvailableActivity.class, intent).setup().get();

		assertEquals(String.format(activity.getString(R.string.update_version), "9.9"), text(activity, R.id.tViewUpdateVersion));
		assertEquals("Fotos de destinos", text(activity, R.id.tViewUpdateDescription));
		activity.findViewById(R.id.tViewXekeleLink).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(APK, open.getDataString());
		activity.findViewById(R.id.tViewGooglePlayLink).performClick();
		assertEquals(app.getGooglePlayLink(), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private static String text(UpdateAvailableActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
