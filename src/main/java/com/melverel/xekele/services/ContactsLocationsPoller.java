/*
 * Forwards each alarm broadcast as an explicit broadcast addressed to the ContactsLocationService
 * class, so only that receiver gets it.
 */
package com.melverel.xekele.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm receiver: each broadcast hands on to <code>ContactsLocationService</code>, which
 * downloads the contacts' positions.
 */
public class ContactsLocationsPoller extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(context, ContactsLocationService.class));
	}
}
