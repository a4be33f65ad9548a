package com.melverel.xekele.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.UpdateTaskStatusResponse;

/**
 * Sends a task's new state off the UI thread and returns the server response.
 */
public class UpdateTasks extends AsyncTask<Task, Void, UpdateTaskStatusResponse> {

	private int state;
	private TaskMannager taskMannager;

	public UpdateTasks(int state) {
		this(XEKELEAplication.getContext());
		this.state = state;
	}

	public UpdateTasks(Context context) {
		taskMannager = new TaskMannager(context);
	}

	@Override
	protected UpdateTaskStatusResponse doInBackground(Task... paramas) {
		// Only the first task passed is used. A state given to the constructor is sent in place of
		// the task's own; states start at 1, so 0 means none was given.
		Task task = paramas[0];
		String imei = XEKELEAplication.getImei();
		return taskMannager.updateTaskState(task, state != 0 ? state : task.getState(), imei);
	}

}
