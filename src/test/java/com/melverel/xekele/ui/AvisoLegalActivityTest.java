package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvisoLegalActivityTest {

	/** Accepts (or not) the terms, enters the code, presses Accept and waits for the answer. */
	private AvisoLegalActivity submit(boolean accepted, String code) throws InterruptedException {
		// SplashScreen starts the legal notice with no extras.
		AvisoLegalActivity activity = Robolectric.buildActivity(AvisoLegalActivity.class).setup().get();
		((CheckBox) activity.findViewById(R.id.chbox_terms_conditions)).setChecked(accepted);
		((EditText) activity.findViewById(R.id.edt_company_code)).setText(code);
		activity.findViewById(R.id.btn_accept).performClick();
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static String message(Dialog d) {
		return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}

	private static String companyCode(AvisoLegalActivity a) {
		return ((XEKELEAplication) a.getApplicationContext()).getCompanyCode();
	}

	@Test
	public void knownCodeIsSavedAndLeadsToProfileSetup() throws Exception {
		AvisoLegalActivity activity = submit(true, "XK100");
		assertEquals("XK100", companyCode(activity));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AvisoLegalActivity.class.getName(), next.getStringExtra("calling_activity"));
	}

	@Test
	public void unknownCodeShowsInvalidDialogAndSavesNothing() throws Exception {
		AvisoLegalActivity activity = submit(true, "ZZ999");
		assertEquals(activity.getString(R.string.invalid_company_code_message), message(ShadowDialog.getLatestDialog()));
		assertNull(companyCode(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void termsAndCodeAreRequiredBeforeAnyCheck() throws Exception {
		AvisoLegalActivity activity = submit(false, "XK100");
		assertEquals(activity.getString(R.string.accept_terms_conditions), ShadowToast.getTextOfLatestToast());
		activity = submit(true, " ");
		assertEquals(activity.getString(R.string.set_company_code), ShadowToast.getTextOfLatestToast());
		assertNull(companyCode(activity));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
