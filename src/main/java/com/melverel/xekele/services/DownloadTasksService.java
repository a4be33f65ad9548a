/*
 * Runs on the IntentService worker thread, one request at a time. It downloads the task list for
 * this device's IMEI through TaskMannager and merges it into local storage task by task, then
 * notifies and broadcasts once for the whole batch.
 */
package com.melverel.xekele.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the technician's tasks, stores them (state 8 removes a task), arms or cancels their
 * due-date alarms, notifies the tasks not stored before and tells the tasks screen.
 */
public class DownloadTasksService extends IntentService {

	public static final String Action_New_Tasks = "com.melverel.xekele.services.DownloadTasksService.newtasks";
	private final String TAG = "DownloadTasksService";

	public DownloadTasksService() {
		super("DownloadTasksService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TaskMannager taskMannager = new TaskMannager(this);
		List<Task> tasks = taskMannager.downloadTasks(XEKELEAplication.getImei());
		// Null when offline or when the server gave no task list: stored tasks stay as they are.
		if (tasks == null)
			return;

		Log.i(TAG, tasks.size() + " tasks downloaded");
		ArrayList<Task> newTasks = new ArrayList<Task>();
		for (Task task : tasks) {
			if (task.getState() == Task.state_deleted) {
				taskMannager.cancelDueDateAlarm(task.getId());
				taskMannager.removeTask(task.getId());
			} else {
				// Checked before saveTask: after the save the lookup would always find the task,
				// and nothing would count as new.
				if (taskMannager.getTask(task.getId()) == null)
					newTasks.add(task);
				taskMannager.saveTask(task);
				// Only accepted tasks with a due date other than -1 keep an alarm; every other
				// case cancels it, so a task that leaves the accepted state loses its alarm.
				if (task.getState() == Task.state_acepted && task.getDueDate() != -1L)
					taskMannager.setDueDateAlarm(task, task.getDueDate());
				else
					taskMannager.cancelDueDateAlarm(task.getId());
			}
		}
		taskMannager.newDownloadTasksNotifications(newTasks);

		Intent toBroadcast = new Intent(Action_New_Tasks);
		// Limits delivery to receivers in this app's package.
		toBroadcast.setPackage(getPackageName());
		sendBroadcast(toBroadcast);
	}
}
