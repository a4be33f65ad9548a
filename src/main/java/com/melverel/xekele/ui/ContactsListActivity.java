/*
 * Copies ContactManager's contacts into a list, sorts it by name ignoring case and shows it
 * through ContactsAdapter. Each button reads the selected items from the MultiSelectionListView:
 * call and e-mail need exactly one, and text needs at least one. The selection is cleared only
 * after an action is handed off, so after an error message the user can correct it.
 */
package com.melverel.xekele.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.ui.widget.MultiSelectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The technician's contacts, sorted by name, with their state. The user checks some of them, then
 * calls one, e-mails one or texts all the checked ones through SendSMSActivity.
 */
public class ContactsListActivity extends XekeleListActivity {

	private MultiSelectionListView contactsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contactsList = (MultiSelectionListView) getListView();

		// A copy of the map's values, so sorting leaves ContactManager's map untouched.
		ArrayList<Contact> contacts = new ArrayList<Contact>(ContactManager.getInstance().getAllContacts().values());
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact c1, Contact c2) {
				// String.valueOf turns a null name into "null", so a contact without a name sorts
				// as that word instead of throwing.
				return String.valueOf(c1.getName()).compareToIgnoreCase(String.valueOf(c2.getName()));
			}
		});
		setListAdapter(new ContactsAdapter(this, contacts));

		asignarEventos();
	}

	private void asignarEventos() {
		((Button) findViewById(R.id.btn_call)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> selected = contactsList.getAllSelectedItems();
				if (selected.size() == 1) {
					// ACTION_CALL places the call at once, without a dialer confirmation, and
					// needs the CALL_PHONE permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + selected.get(0)));
					startActivity(callIntent);
					contactsList.uncheckAllSelectedItems();
				} else if (selected.isEmpty())
					showMessage(R.string.error_msg_no_contact_selected);
				else
					showMessage(R.string.error_msg_multiple_phonecalls);
			}
		});

		((Button) findViewById(R.id.btn_send_sms)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> selected = contactsList.getAllSelectedItems();
				if (!selected.isEmpty()) {
					Intent smsIntent = new Intent(ContactsListActivity.this, SendSMSActivity.class);
					// The copy is an ArrayList, which putExtra accepts as Serializable.
					smsIntent.putExtra("SMS_ADDRESS_LIST", new ArrayList<String>(selected));
					startActivity(smsIntent);
					contactsList.uncheckAllSelectedItems();
				} else
					showMessage(R.string.error_msg_no_contact_selected);
			}
		});

		((Button) findViewById(R.id.btn_send_email)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> selected = contactsList.getAllSelectedItems();
				if (selected.size() == 1) {
					// The selected item is used as the ContactManager key to find the contact's
					// e-mail.
					String email = ContactManager.getInstance().getContact(selected.get(0)).getEmail();
					// A missing or empty e-mail shows a message and keeps the selection.
					if (email != null && email.length() > 0) {
						sendEmail(email);
						contactsList.uncheckAllSelectedItems();
					} else
						showMessage(R.string.error_msg_contact_without_emial);
				} else if (selected.isEmpty())
					showMessage(R.string.error_msg_no_contact_selected);
				else
					showMessage(R.string.error_msg_multiple_emails);
			}
		});
	}

	private void sendEmail(String email) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		try {
			// The chooser lets the user pick a client each time; ActivityNotFoundException is
			// caught for a device with none.
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
		} catch (ActivityNotFoundException ex) {
			showMessage(R.string.no_email_clients);
		}
	}

	private void showMessage(int resId) {
		Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.contacts_list_layout);
	}
}
