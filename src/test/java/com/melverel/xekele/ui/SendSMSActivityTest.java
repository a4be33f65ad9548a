package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.melverel.xekele.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SendSMSActivityTest {

	private SendSMSActivity start(String... numbers) {
		// The intent ApoyosActivity and ContactsListActivity send.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendSMSActivity.class);
		intent.putExtra("SMS_ADDRESS_LIST", new ArrayList<String>(Arrays.asList(numbers)));
		return Robolectric.buildActivity(SendSMSActivity.class, intent).setup().get();
	}

	private void send(SendSMSActivity activity, String body) {
		((EditText) activity.findViewById(R.id.smsbodyEdt)).setText(body);
		activity.findViewById(R.id.btn_send_sms).performClick();
	}

	@Test
	public void oneMessageGoesToEachNumber() {
		SendSMSActivity activity = start("5523456789", "5534567890");
		assertEquals("5523456789, 5534567890",
				((EditText) activity.findViewById(R.id.addressEdt)).getText().toString());

		send(activity, "Llego en 10 minutos");

		ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5534567890", last.getDestinationAddress());
		assertEquals("Llego en 10 minutos", last.getText());
		assertEquals(activity.getString(R.string.sms_send_succesful), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyOrTooLongMessageIsRefused() {
		SendSMSActivity activity = start("5523456789");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

		send(activity, "  ");
		assertEquals(activity.getString(R.string.error_sms_empty), ShadowToast.getTextOfLatestToast());

		char[] longText = new char[161];
		Arrays.fill(longText, 'a');
		send(activity, new String(longText));
		assertEquals(activity.getString(R.string.sms_too_long), ShadowToast.getTextOfLatestToast());

		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertFalse(activity.isFinishing());
	}
}
