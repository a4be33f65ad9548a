/*
 * Handles a task's due-date alarm. It reads the task id from the alarm's extras and, unless the
 * application reports a pending update, posts a notification for that task if TaskMannager still
 * finds it. The notification's title and text come from the extras, and its sound and optional
 * icon and ticker come from TaskMannager preferences. Tapping it opens TasksActivity with the task
 * id. Every path ends by cancelling the task's due-date alarm, so each alarm fires once.
 */
package com.melverel.xekele.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.ui.TasksActivity;

public class TasksAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TaskAlarmReceiver", "recivi alarma");
		TaskMannager taskMannager = new TaskMannager(context);

		// The alarm intent must carry extras; getInt yields 0 when task_id is absent.
		Bundle bundle = intent.getExtras();
		int task_id = bundle.getInt("task_id");

		Log.i("TasksAlarmReceiver", "task_id:" + task_id);

		if (((XEKELEAplication) context.getApplicationContext())
				.hasPendingUpdate()) {
			// While an update is pending, no notification is shown and the alarm is only
			// cancelled.
			taskMannager.cancelDueDateAlarm(task_id);
		} else {

			String task_destiny = bundle.getString("task_destiny");
			String task_description = bundle.getString("task_description");

			Task task = taskMannager.getTask(task_id);

			if (task != null) {
				// cuando se puede generar la notificacion
				NotificationManager nM;
				nM = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Uri ringtone = taskMannager.getRingtonePreference();
				Notification notification;

				boolean showInNotificationBar = taskMannager
						.getShowInNotificationBar();

				// Without the bar option, the no-argument Notification gets no icon or ticker
				// text; only the sound and event info set below apply.
				if (showInNotificationBar) {
					notification = new Notification(R.drawable.icon,
							task_destiny, System.currentTimeMillis());
				} else {
					notification = new Notification();
				}

				notification.sound = ringtone;

				notification.flags = Notification.FLAG_AUTO_CANCEL;

				CharSequence contentTitle = task_destiny;
				CharSequence contentText = task_description;
				Intent notificationIntent = new Intent(context,
						TasksActivity.class);
				notificationIntent.setAction("view_task_detail");
				notificationIntent.putExtra("task_id", task_id);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The task id is both the PendingIntent request code and, below, the notification
				// id, so each task gets its own entry. FLAG_UPDATE_CURRENT refreshes the extras of
				// an existing one for the same task.
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						task_id, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);

				nM.notify(task_id, notification);

				taskMannager.cancelDueDateAlarm(task_id);
			} else {
				// borrar recordatorio
				taskMannager.cancelDueDateAlarm(task_id);
			}

		}
	}
}
