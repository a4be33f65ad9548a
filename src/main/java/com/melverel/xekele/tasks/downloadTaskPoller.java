/*
 * Starts DownloadTasksService on each broadcast it receives, but skips the start while the
 * application reports a pending update.
 */
package com.melverel.xekele.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.services.DownloadTasksService;

public class downloadTaskPoller extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		XEKELEAplication application = (XEKELEAplication) context
				.getApplicationContext();
		if (!application.hasPendingUpdate()) {
			context.startService(new Intent(context,
					DownloadTasksService.class));
		}
	}
}
