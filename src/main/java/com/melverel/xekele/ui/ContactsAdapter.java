/*
 * Binds each contact to a recycled row through a ContactHolder. The check state comes from the
 * selected set rather than from the check box view, so recycling never carries a check to another
 * contact. The connected label depends on ContactManager's location for the phone number, and row
 * taps toggle membership in the set and redraw the list.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The contacts with a check box each and their state: connected while a position of theirs is
 * known, disconnected otherwise. A tap on a row checks or unchecks it. A contact is identified by
 * its phone number, the key ContactManager keeps it under.
 */
public class ContactsAdapter extends ArrayAdapter<Contact> {

	private Activity context;
	/**
	 * A LinkedHashSet keeps the order of checking and cannot hold a number twice.
	 */
	private Set<String> selected = new LinkedHashSet<String>();

	public ContactsAdapter(Activity context, List<Contact> contacts) {
		super(context, R.layout.contact, contacts);
		this.context = context;
	}

	/**
	 * Phone numbers of the checked contacts, in the order they were checked.
	 */
	public List<String> getAllSelectedItemIds() {
		return new ArrayList<String>(selected);
	}

	public void uncheckAll() {
		// Does not redraw, so the boxes clear only once the list is refreshed.
		selected.clear();
	}

	static class ContactHolder {
		CheckBox chBox_selected;
		TextView lbl_name;
		TextView lbl_state;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		final Contact contact = getItem(position);
		ContactHolder holder;

		// Inflates only when there is no row to recycle; the holder stored as the tag saves
		// repeated findViewById calls.
		if (item == null) {
			item = context.getLayoutInflater().inflate(R.layout.contact, parent, false);

			holder = new ContactHolder();
			holder.chBox_selected = (CheckBox) item.findViewById(R.id.chBox_contact_selected);
			holder.lbl_name = (TextView) item.findViewById(R.id.lbl_contact_name);
			holder.lbl_state = (TextView) item.findViewById(R.id.lbl_contact_state);
			item.setTag(holder);
		} else holder = (ContactHolder) item.getTag();

		holder.lbl_name.setText(contact.getName());
		holder.chBox_selected.setChecked(selected.contains(contact.getPhoneNumber()));

		ContactLocation location = ContactManager.getInstance().getContactLocation(contact.getPhoneNumber());
		// Connected needs both a stored location and a real latitude; a missing location or an
		// infinite latitude shows disconnected.
		if (location != null && location.getLatitude() != Double.POSITIVE_INFINITY) {
			holder.lbl_state.setText(context.getString(R.string.connected));
			holder.lbl_state.setTextColor(context.getResources().getColor(R.color.online_contact_color));
		} else {
			holder.lbl_state.setText(context.getString(R.string.disconected));
			holder.lbl_state.setTextColor(context.getResources().getColor(R.color.offline_contact_color));
		}

		// The listener is set on every bind, so a recycled row toggles the contact it now shows.
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove returns false when the number was not selected, and then it is added.
				// With {A}, tapping A empties the set and tapping B gives {A, B}.
				if (!selected.remove(contact.getPhoneNumber()))
					selected.add(contact.getPhoneNumber());
				// Redraws so the box of the tapped row matches the set.
				notifyDataSetChanged();
			}
		});

		return item;
	}
}
