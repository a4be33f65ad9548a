/*
 * Runs the version check off the main thread when its alarm fires. onReceive keeps the broadcast
 * alive with goAsync while an AsyncTask queries the web service. onPostExecute stores the answer,
 * compares it with the installed version and ends the broadcast. notifyUpdate builds the
 * notification that carries the update details to the update screen.
 */
package com.melverel.xekele.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.ApplicationUpdate;
import com.melverel.xekele.ui.UpdateAvailableActivity;
import com.melverel.xekele.webservice.XEKELEWebService;

/**
 * Alarm receiver (every 12 hours): asks the server for the latest version, keeps it, and when it
 * is newer than the installed one notifies it; the notification opens the update screen.
 */
public class AppUpdatesPoller extends BroadcastReceiver {

	private static final String TAG = "AppUpdatesPoller";

	@Override
	public void onReceive(Context context, Intent intent) {
		final XEKELEAplication application = (XEKELEAplication) context.getApplicationContext();
		// goAsync lets the work outlive onReceive. finish must be reached on every path, including
		// a null answer, or the broadcast stays pending.
		final PendingResult result = goAsync();
		new AsyncTask<Void, Void, ApplicationUpdate>() {
			@Override
			protected ApplicationUpdate doInBackground(Void... params) {
				return XEKELEWebService.getAppActualization(application.getVersionCode(), application.getLanguage());
			}

			@Override
			protected void onPostExecute(ApplicationUpdate update) {
				if (update != null) {
					Log.i(TAG, "latest version: " + update.getCode());
					application.setLatestUpdate(update);
					// With version 12 installed, a server code of 13 triggers a notification. A
					// code of 12 is stored but not notified.
					if (update.getCode() > application.getVersionCode())
						notifyUpdate(application, update);
				}
				result.finish();
			}
		}.execute();
	}

	private void notifyUpdate(XEKELEAplication context, ApplicationUpdate update) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.available_update);
		String content = String.format(context.getString(R.string.update_version), update.getName());

		Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(context, UpdateAvailableActivity.class);
		intent.putExtra("version_code", update.getCode());
		intent.putExtra("version_name", update.getName());
		intent.putExtra("description", update.getDescription());
		intent.putExtra("xekele_download_link", update.getUrl());
		intent.putExtra("googleplay_download_link", context.getGooglePlayLink());
		// Needed because the activity is started from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0, so the notification always opens the newest version's details.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, content, pendingIntent);
		// SplashScreen cancels it under this id once the user acts on the update.
		mNM.notify(R.layout.new_app_actualization_layout, notification);
	}
}
