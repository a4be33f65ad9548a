/*
 * Turns each alarm broadcast into a start of RequestLocationService, passing nothing from the
 * alarm intent along.
 */
package com.melverel.xekele.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm receiver: each broadcast starts <code>RequestLocationService</code>, which takes a fix and
 * hands it on to <code>LocationReceiver</code>.
 */
public class LocationPoller extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, RequestLocationService.class));
	}
}
