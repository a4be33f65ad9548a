package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.ui.widget.MultiSelectionListView;
import com.melverel.xekele.webservice.XEKELEWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

	private ContactsListActivity activity;
	private MultiSelectionListView list;

	@Before
	public void contactsFromTheServer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ContactManager.getInstance().addMyContact("5512345678");
		new ProfileMannager(host).synchronizeContactsWidthServer(TestXEKELEAplication.IMEI);
		ContactManager.getInstance().updateContactsLocations(
				XEKELEWebService.getContactsLocations(TestXEKELEAplication.IMEI));

		// The intent HomeActivity's contacts button sends.
		activity = Robolectric.buildActivity(ContactsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactsListActivity.class)).setup().get();
		list = (MultiSelectionListView) activity.getListView();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void check(int row) {
		list.getChildAt(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id, int messageId) {
		activity.findViewById(id).performClick();
		assertEquals(activity.getString(messageId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkedContactsAreTextedTogether() {
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("5534567890", ((Contact) list.getAdapter().getItem(0)).getPhoneNumber());
		assertEquals(activity.getString(R.string.connected),
				((TextView) list.getChildAt(0).findViewById(R.id.lbl_contact_state)).getText().toString());

		click(R.id.btn_send_sms, R.string.error_msg_no_contact_selected);

		check(0);
		check(1);
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.chBox_contact_selected)).isChecked());
		click(R.id.btn_call, R.string.error_msg_multiple_phonecalls);
		click(R.id.btn_send_email, R.string.error_msg_multiple_emails);

		activity.findViewById(R.id.btn_send_sms).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendSMSActivity.class.getName(), sms.getComponent().getClassName());
		assertEquals(Arrays.asList("5534567890", "5523456789"), sms.getStringArrayListExtra("SMS_ADDRESS_LIST"));
		assertTrue(list.getAllSelectedItems().isEmpty());
	}

	@Test
	public void oneCheckedContactIsCalled() {
		click(R.id.btn_call, R.string.error_msg_no_contact_selected);

		check(1);
		check(0);
		check(0);
		activity.findViewById(R.id.btn_call).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5523456789", call.getDataString());
	}
}
