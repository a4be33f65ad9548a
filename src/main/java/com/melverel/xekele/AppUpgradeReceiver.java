/*
 * Starts PushXekeleMetaDataService each time this receiver gets a broadcast, and logs a line
 * first, so that service runs again on every trigger.
 */
package com.melverel.xekele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melverel.xekele.services.PushXekeleMetaDataService;

public class AppUpgradeReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AppUgradeReceiver", "xekele has been updated");
		context.startService(new Intent(context, PushXekeleMetaDataService.class));
	}
}
