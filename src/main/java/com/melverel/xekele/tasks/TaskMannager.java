/*
 * Coordinates task storage, due-date alarms and new-task notifications by handing work to a task
 * register and to two inner registers backed by SQLite. Alarms are scheduled with AlarmManager as
 * broadcasts to TasksAlarmReceiver, keyed by task id. Each scheduled time is mirrored in the
 * tasks_alarm table, so a repeat request for the same time is skipped and alarms can be rebuilt
 * after a reboot. Downloaded tasks are recorded in downloaded_tasks_notifications, and one
 * status-bar notification summarises every recorded task. Filter and sort choices persist in
 * default shared preferences, and server calls are made only when a network is connected and
 * airplane mode is off.
 */
package com.melverel.xekele.tasks;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.response.TasksResponse;
import com.melverel.xekele.response.UpdateTaskStatusResponse;
import com.melverel.xekele.ui.TasksActivity;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one instance of each register. The two inner registers open a database from their helper
 * on every call and close it before returning, so no database stays open between calls.
 */
public class TaskMannager {
	private final String TAG = "TaskMannager";
	private Context context;
	private TaskRegister taskRegister;
	private AlarmRegister alarmRegister;
	private DownloadedTaskNotficationsRegister dowloadTasksNotifyRegister;
	private SharedPreferences tasksPreferences;
	
	/**
	 * Intent actions for TasksActivity. This class itself sets only
	 * Action_View_Donwloaded_Tasks_Notifications, on the notification's intent.
	 */
	public static final String Action_View_Tasks = "view_tasks", 
							   Action_View_Donwloaded_Tasks_Notifications = "view__downloaded_tasks_notification", 
							   Action_View_Task_Detail = "view_task_detail", 
							   Action_View_Unprogramer_tasks = "view_unprogramer_taks", 
							   Action_View_Uncumplete_taks = "view_uncumplete_taks", 
							   Action_View_complete_tasks = "view_complete_taks";

	/**
	 * Keys shared by intent extras (Tasks_IDS, Task_ID, Task_Description, Task_Destiny) and by
	 * preferences (Date_Last_Update, filterBy, orderBy). The remaining keys are not read in this
	 * class.
	 */
	public static final String Tasks_IDS = "tasks_ids",  
							   Date_Last_Update = "date_last_update", 
							   Task_ID = "task_id", 
							   Task_Description = "task_description", 
							   Task_Destiny = "task_destiny", 
							   filterBy = "filter_by"	, 
							   orderBy = "order_by", 
							   Notification_Ringtone="notification_ringtone", 
							   Notification_Led_Color = "notification_led_color", 
							   Show_Notification_In_Notifiaction_Bar = "show_in_notification_bar", 
							   Show_Date_In_Eurpean_Format = "show_date_in_european_format";
	
	/**
	 * The same context backs the registers, the preferences and every system-service lookup below.
	 */
	public TaskMannager(Context context){	
		this.context = context;
		
		taskRegister = new TaskRegister(context);
		alarmRegister = new AlarmRegister(context);
		dowloadTasksNotifyRegister = new DownloadedTaskNotficationsRegister(context);
		tasksPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getAsignedTasksCount(){
		return taskRegister.getTotalAsignedTasks();		
	}
	
	public int getDoneTasksCount(){
		return taskRegister.getTotalCompletedTasks();		
	}	
	
	public int getTotalTasks(){
		return taskRegister.getTotalTasks();		
	}
	
	public void saveTask(Task task){
		taskRegister.saveTask(task);
	}
	
	/**
	 * The note is stored twice, in this order: as the task's latest note and as a new history
	 * entry.
	 */
	public void addTaskNote(int taskId, String note){
		taskRegister.saveLastTaskNote(taskId, note);
		taskRegister.addTaskNote2History(taskId, note);
	}
	
	public void saveTaskDueDate(int taskId, long dueDate){
		taskRegister.saveTaskDueDate(taskId, dueDate);
	}
	
	/**
	 * Also drops the task's row in the download-notification register, so a later summary
	 * notification no longer counts it.
	 */
	public void removeTask(int task_id) {
		Log.i(TAG, "Removing task "+task_id+" ...");
		taskRegister.removeTask(task_id);
		dowloadTasksNotifyRegister.cancel(task_id);
		Log.i(TAG, "Task "+task_id+" has been removed");
	}

	public ArrayList<TaskAlarm> getTasksAlarm(){
		return alarmRegister.getAlarms();
	}

	/**
	 * Returns null when no update date has been stored yet.
	 */
	public String getDateLastUpdate() {
	    return tasksPreferences.getString(Date_Last_Update, null);
	}
	
	public void setDateLastUpdate(String date_last_update) {
		SharedPreferences.Editor editor = tasksPreferences.edit();

		editor.putString(Date_Last_Update, date_last_update);		
		// commit writes synchronously, so the value is stored by the time this returns.
		editor.commit();
	}
	
	/**
	 * Stores a state chosen in a task popup: the task is saved, its due-date alarm is set again
	 * only for an accepted task that has a due date, and the new state is sent to the server.
	 */
	public void changeState(Task task, int state) {
		task.setState(state);
		saveTask(task);
		if(task.getState() == Task.state_acepted && task.getDueDate() != Task.unSetDueDate)
			setDueDateAlarm(task, task.getDueDate());
		// The task is saved locally before it is handed to UpdateTasks, and it already carries the
		// new state.
		new UpdateTasks(context).execute(task);
	}

	/**
	 * Rebuilds AlarmManager alarms from the tasks_alarm table, because the system drops pending
	 * alarms on reboot. Each row is deleted first so that triggerAtTime returns -1 and
	 * setDueDateAlarm cannot skip the alarm as already set. setDueDateAlarm then writes the row
	 * again with the same time.
	 */
	public void setAlarmsAfterBoots(){
		ArrayList<TaskAlarm> alarms = alarmRegister.getAlarms();
		
		for (TaskAlarm taskAlarm : alarms) {
			alarmRegister.deleteAlarm(taskAlarm.getTask().getId());
			setDueDateAlarm(taskAlarm.getTask(), taskAlarm.getTriggerAtTime());		
		}
	}
	
	/**
	 * Schedules the alarm at the given time, which may differ from the task's due date. The
	 * request code is the task id. Because of that, FLAG_UPDATE_CURRENT reuses the task's earlier
	 * pending intent with fresh extras, and AlarmManager replaces its alarm instead of adding a
	 * second one.
	 */
	public void setDueDateAlarm(Task task, long triggerAtTime) { 

		if(task!=null){	
			Log.i(TAG, "alarm_task_id" + task.getId());
	
			// A stored time of -1 means there is no row, so any real time differs and the alarm is
			// set. For example, with 1000 stored, a call with 1000 does nothing, while a call with
			// 2000 reschedules.
			long triggerDate = alarmRegister.triggerAtTime(task.getId());
			
			if(triggerDate != triggerAtTime){
				AlarmManager alarMannager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(context, TasksAlarmReceiver.class);        
				                       
				intent.putExtra(Task_ID, task.getId());
				intent.putExtra(Task_Destiny, task.getAddress());
				intent.putExtra(Task_Description, task.getDescription());
				
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				// RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when
				// the alarm fires.
				alarMannager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
				// The row is written only after scheduling, which keeps the table in step with
				// what AlarmManager holds.
				alarmRegister.setAlarm(task.getId(), triggerAtTime);
				Log.i(TAG, "nueva alarma");				
			}
		}
	}
		
	/**
	 * Works like the two-argument form, using the task's due date as the time. It does nothing for
	 * a task whose due date is Task.unSetDueDate.
	 */
	public void setDueDateAlarm(Task task) {
		
		if(task != null && task.getDueDate()!=Task.unSetDueDate){
	
			long triggerDate = alarmRegister.triggerAtTime(task.getId());
			
			if(triggerDate != task.getDueDate()){
				
				AlarmManager alarMannager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(context, TasksAlarmReceiver.class);        
				                       
				intent.putExtra(Task_ID, task.getId());
				intent.putExtra(Task_Destiny, task.getAddress());
				intent.putExtra(Task_Description, task.getDescription());
				
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				alarMannager.set(AlarmManager.RTC_WAKEUP, task.getDueDate(), pendingIntent);
				alarmRegister.setAlarm(task.getId(), task.getDueDate());
				Log.i(TAG, "nueva alarma");				
			}
		}
	}

	/**
	 * Cancels only when a row exists. Matching a pending intent compares the component and the
	 * request code (here the id) but not the extras. So this bare intent still finds and cancels
	 * the alarm built with extras in setDueDateAlarm.
	 */
	public void cancelDueDateAlarm(int id){
		
		if(alarmRegister.triggerAtTime(id) != -1L){
			
			AlarmManager alarMannager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, TasksAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			alarMannager.cancel(pendingIntent);
			alarmRegister.deleteAlarm(id);					
			Log.i(TAG, "Alarma cancelada");
		}
	}
	
	public Task getTask(int id) {
	    return taskRegister.getTask(id);
	}		
	
	public void setDateLastUpdate(Task task, long date) {
		 if(task != null)
			 taskRegister.setDateLastUpdate(task, date);
	}

	/**
	 * Uses the last saved filter and order. The defaults, 0 and 6, are the same ones that
	 * getPreferFilter and getPreferOrder return when nothing has been saved.
	 */
	public ArrayList<Task> getTasks() {
		int filter = tasksPreferences.getInt(filterBy, 0);
		int order = tasksPreferences.getInt(orderBy, 6);

		return taskRegister.getTasks(null, filter, order);
	}

	public ArrayList<Task> getTasks(int[] tasks_ids) {
		return taskRegister.getTasks(tasks_ids);
	}	

	public ArrayList<Task> getTasks(String constraint, int sortBy) {
		return taskRegister.getTasks(constraint, sortBy);
	}	
	
	/**
	 * The filter and order are remembered only for searches with a null or empty constraint.
	 * Typing a search text therefore leaves the saved defaults used by getTasks() unchanged.
	 */
	public ArrayList<Task> getTasks(String constraint, int filter, int sortBy) {
		
		if(constraint == null || constraint.length()==0){
			SharedPreferences.Editor editor = tasksPreferences.edit();

			editor.putInt(filterBy, filter);
			editor.putInt(orderBy, sortBy);
			
			editor.commit();
		}

		return taskRegister.getTasks(constraint, filter, sortBy);
	}	
	
	public ArrayList<Task> getTasks(int[] tasks_ids, String constraint, int filter, int sortBy) {
		return taskRegister.getTasks(tasks_ids, constraint, filter, sortBy);
	}	
	
	public ArrayList<Task> getTasksForToday(){
        return taskRegister.getTasksForToday();
    }	

	public ArrayList<Task> getNoProgramerTasks(){
	    return taskRegister.getNoProgramerTasks();
	}

	public ArrayList<Task> getUnCompletedTasks(){
		return taskRegister.getUnCompletedTasks();
	}
	
	public ArrayList<Task> getCompletedTasks(){
		return taskRegister.getCompletedTasks();
	}
	
    /**
     * Returns null when offline, or when the server gives no response or no task list. An empty
     * list from the server is passed through as is.
     */
    public List<Task> downloadTasks(String imei) {

    	if (isNetworkAvailable()){
    		getDateLastUpdate();
    		
    		TasksResponse response = XEKELEWebService.downloadTasks(imei);

			// If exist tasks for this user
			if(response != null && response.getTasks() != null){
				return response.getTasks();
			}
			else{
				Log.e(TAG, "El bateo esta qui");
				return null;
			}
    	}				
    	else{
    		return null;
    	}
    }

	
	public ArrayList<Task> getNotifyTasks(){
	    return dowloadTasksNotifyRegister.getTasks();
	}

	/**
	 * Clears the register and the single notification posted by newDownloadTasksNotifications,
	 * which uses R.layout.home as its notification id.
	 */
	public void removeNotifications(){
		dowloadTasksNotifyRegister.cancelAll();
		
 		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(R.layout.home);
	}
	
	/**
	 * Does nothing for null or empty input. Otherwise it adds the new tasks to the register, then
	 * posts one notification covering every task recorded there, including tasks from earlier
	 * downloads that have not been cleared.
	 */
	public void newDownloadTasksNotifications(ArrayList<Task> tasks2notify) {

		if(tasks2notify != null && tasks2notify.size()>0){
			Resources res = context.getResources();
			
 			NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			for (Task task : tasks2notify)
				dowloadTasksNotifyRegister.addTask(task);
				
			// Ids are read back from the table after the inserts, so the count includes earlier
			// entries. For example, 2 pending tasks plus 1 new task give 3 ids.
			int[] tasks_ids = dowloadTasksNotifyRegister.getTasksIds();
			Log.i("Tasks_IDS", tasks_ids.toString());
						
			// This local context shadows the field. The application context goes to
			// setLatestEventInfo, while the field is used to build the intents.
			Context context = this.context.getApplicationContext();
			Uri ringtone = getRingtonePreference();
			boolean showInNotificationBar = getShowInNotificationBar();
			Notification notification;
			
			// The icon and ticker text are set only when the notification is shown in the bar;
			// otherwise a bare Notification is built.
			if (showInNotificationBar)
				 notification = new Notification(R.drawable.icon, res.getString(R.string.new_tasks_notifications), System.currentTimeMillis());
			else
				 notification = new Notification();
						
			if(ringtone != null)
				notification.sound = ringtone;						
			
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(this.context, TasksActivity.class);

			notificationIntent.setAction(TaskMannager.Action_View_Donwloaded_Tasks_Notifications);
			// The id array travels with the intent, so TasksActivity can list exactly the tasks
			// that were notified.
			notificationIntent.putExtra(TaskMannager.Tasks_IDS, tasks_ids);
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new
			// notification replaces the id array held in its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String notification_title, notification_content;
						
			// With exactly one recorded id, the title and text come from the first task passed in.
			// With more ids, the title is a fixed string and the content formats the id count, for
			// example 3, into its resource.
			if(tasks_ids.length==1){
				notification_title = tasks2notify.get(0).getAddress();
				notification_content = tasks2notify.get(0).getDescription();
			}	
			else{
				notification_title = res.getString(R.string.new_tasks_notification_title);
				notification_content = String.format(res.getString(R.string.new_tasks_notification_content), tasks_ids.length);
			}
			
			notification.setLatestEventInfo(context, notification_title, notification_content, pendingIntent);
			// Posting with the same id each time updates the existing notification instead of
			// stacking a new one.
			mNM.notify(R.layout.home, notification);
		}
	}

	/**
	 * Returns null without calling the server when offline. Otherwise it returns the web service's
	 * response as is.
	 */
	public UpdateTaskStatusResponse updateTaskState(Task task, int newState, String imei) {

    	if(!isNetworkAvailable())
    		return null;
    	else
    		return XEKELEWebService.updateTaskStatus(task, newState, imei);
	}

	public void setRingtonePreference(Uri uri){
	}
	
	/**
	 * The application object must be an XEKELEAplication, or the cast throws ClassCastException.
	 */
	public Uri getRingtonePreference(){
		return ((XEKELEAplication)context.getApplicationContext()).getNewTasksRingtone();
	}
	
	public void setNotificationLedColorPreferences(int color){
	}

	public int getNotificationLedColorPreferences(){
		return R.color.blue;
	}

	public void setShowInNotificationBar(boolean value){
	}

	public boolean getShowInNotificationBar(){
		return true;
	}

	public void setShowDateInEuropeanFormat(boolean value){
	}
	
	public boolean getShowDateInEuropeanFormat(){
		return ((XEKELEAplication)context.getApplicationContext()).showTaskDatesInEuropeanFormat();
	}

	/**
	 * The defaults match those in getTasks(), so both report the same choice when nothing has been
	 * saved.
	 */
	public int getPreferFilter() {
		return tasksPreferences.getInt(TaskMannager.filterBy, 0);
	}
	
	public int getPreferOrder() {
		return tasksPreferences.getInt(TaskMannager.orderBy, 6);
	}
	
	/**
	 * Airplane mode counts as offline even if a network is reported. Otherwise a connected active
	 * network is needed, and getActiveNetworkInfo yields null when there is none.
	 */
	private boolean isNetworkAvailable() {
		boolean result = false;
		
		//Si el modo avion esta desactivado.
		if (Settings.System.getInt(context.getApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0 ) != 1){
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	
			if (networkInfo != null && networkInfo.isConnected())
				result = true;
		}

		return result;
	}
	
	/**
	 * Pairs a task rebuilt from the tasks table with its stored alarm time, which can differ from
	 * the task's due date.
	 */
	class TaskAlarm{
		private Task task;
		private long triggerAtTime;
		
		public TaskAlarm(Task task, long triggerAtTime){			
			this.task = task;
			this.triggerAtTime = triggerAtTime;
		}
		
		public Task getTask(){
			return task;
		}
		
		public long getTriggerAtTime(){
			return triggerAtTime;
		}
	}
	
	/**
	 * Keeps one row per task id in tasks_alarm, since setAlarm deletes before it inserts. Every
	 * method closes its database in finally.
	 */
	class	AlarmRegister{
		private final String TAG = "AlarmRegister";

		private XEKELEDataBaseHelper dbh;
		
		public AlarmRegister(Context context) { 
			dbh = new XEKELEDataBaseHelper(context);
		}

		/**
		 * Replaces the task's row with one for the new time. deleteAlarm removes every row for
		 * that task id.
		 */
		public void setAlarm(int task_id, long triggerAtTime){			
			SQLiteDatabase db = dbh.getWritableDatabase();

			if(db!=null)
				try{
					db.delete("tasks_alarm", "task_id=?", new String[]{String.valueOf(task_id)});
					ContentValues values = new ContentValues();

					values.put("task_id", task_id);
					values.put("trigger_at_time", triggerAtTime);

					db.insert("tasks_alarm", null, values);
				} catch(Exception ex){
					Log.e(TAG, ex.toString());
				}finally{
					db.close();
				}
		}	
				
		public void deleteAlarm(int task_id){										
			SQLiteDatabase db = dbh.getWritableDatabase();

			if(db!=null)
				try{						
					db.delete("tasks_alarm",
							"task_id=?",
							new String[]{String.valueOf(task_id)});
				} catch(Exception ex){
					Log.e(TAG, ex.toString());
				}finally{
					db.close();
				}
		}
		
		/**
		 * Returns the stored time, or -1 when there is no row, the query throws or no database is
		 * available. Callers treat -1 as "no alarm". The finally block closes the database after
		 * the return value has been computed.
		 */
		public long triggerAtTime(int task_id){			
			SQLiteDatabase db = dbh.getReadableDatabase();

			if(db!=null)
				try{
					String[] campos = new String[]{"trigger_at_time"};							
					Cursor c = db.query("tasks_alarm",
										campos,
										"task_id=?",
										new String[]{String.valueOf(task_id)},
										null,
										null,
										null);
					
					// -1 remains when the cursor has no rows.
					long triggerTime = -1;

					if(c.moveToFirst())
						triggerTime = c.getLong(0);
					
					c.close();

					return triggerTime;

				}catch(Exception ex){
					Log.e(TAG, ex.toString());
					return -1;
				}finally{
					db.close();
				}
			else
				return -1;
		}

		/**
		 * Returns every alarm joined with its task. Because of the inner join, an alarm whose task
		 * row is gone is left out. Returns null on failure.
		 */
		public ArrayList<TaskAlarm> getAlarms(){						
			SQLiteDatabase db = dbh.getReadableDatabase();

			if(db!=null)

				try{

					// A null column list selects all columns of both tables, so trigger_at_time is
					// available next to the task columns.
					Cursor c = db.query("tasks INNER JOIN tasks_alarm ON id=task_id",
										null,
										null,
										null, null, null, null);

					ArrayList<TaskAlarm> tasks = new ArrayList<TaskAlarm>();

					if (c.moveToFirst()) {
						// Column indexes are looked up once before the loop, since every row has
						// the same layout.
						int idColumIndex = c.getColumnIndex("id");
						int descriptionColumIndex = c.getColumnIndex("description");
						int asigDateColumIndex = c.getColumnIndex("asigned_date");
						int priorityColumIndex = c.getColumnIndex("priority");
						int stateColumIndex = c.getColumnIndex("state");
						int commentsColumIndex = c.getColumnIndex("comments");
						int dueDateColumIndex = c.getColumnIndex("due_date");
						int updateAtColumIndex = c.getColumnIndex("update_at");
						int destinyIdColumIndex = c.getColumnIndex("destiny_id");
						int destinyAddressColumIndex = c.getColumnIndex("destiny_address");
						int destinyLatitudeColumIndex = c.getColumnIndex("destiny_latitude");
						int destinyLongitudeColumIndex = c.getColumnIndex("destiny_longitude");
						int triggerAtColumnIndex = c.getColumnIndex("trigger_at_time");

						do{
							int id = c.getInt(idColumIndex);
							String description = c.getString(descriptionColumIndex);
							long asignedDate = c.getLong(asigDateColumIndex);
							int priority = c.getInt(priorityColumIndex);
							int state = c.getInt(stateColumIndex);
							String comments = c.getString(commentsColumIndex);
							long dueDate = c.getLong(dueDateColumIndex);
							long updateAt = c.getLong(updateAtColumIndex);
							String destiny_id = c.getString(destinyIdColumIndex);
							String destiny_address = c.getString(destinyAddressColumIndex);
							Double destiny_latitude = c.getDouble(destinyLatitudeColumIndex);
							Double destiny_longitude = c.getDouble(destinyLongitudeColumIndex);
							long triggerAtTime = c.getLong(triggerAtColumnIndex);

							Destiny destiny = new Destiny(destiny_id, destiny_address, destiny_latitude, destiny_longitude);

							Task task = new Task(id, destiny, description, priority, asignedDate, state, comments, dueDate, updateAt);
							TaskAlarm alarm = new TaskAlarm(task, triggerAtTime);

							tasks.add(alarm);
						}while(c.moveToNext());
					}

					c.close();

					return tasks;

				}catch(Exception ex){
					Log.e(TAG, ex.toString());
					return null;
				}finally{
					db.close();
				}
			else
				return null;
		}	
	}
		
	/**
	 * Records the ids of downloaded tasks that are still covered by the notification. Rows are
	 * added one per task and removed one at a time or all at once.
	 */
	class DownloadedTaskNotficationsRegister{
		private final String TAG = "DownloadedTaskNotficationsRegister";
		private XEKELEDataBaseHelper dbh;
		
		public DownloadedTaskNotficationsRegister(Context context) { 
			dbh = new XEKELEDataBaseHelper(context);
		}
	
		public void cancelAll(){
			SQLiteDatabase db = dbh.getWritableDatabase();
	
			if(db!=null)
				try{						
					// A null where clause deletes every row in the table.
					db.delete("downloaded_tasks_notifications",
							null,
							null);
				} catch(Exception ex){
					Log.e(TAG, ex.toString());
				}finally{
					db.close();
				}
		}	
		
		public void cancel(int task_id){										
			SQLiteDatabase db = dbh.getWritableDatabase();
	
			if(db!=null)
				try{						
					db.delete("downloaded_tasks_notifications",
							"task_id=?",
							new String[]{String.valueOf(task_id)});	
				} catch(Exception ex){
					Log.e(TAG, ex.toString());
				}finally{
					db.close();
				}
		}
	
		public void addTask(Task task) {
			SQLiteDatabase db = dbh.getWritableDatabase();
			
			if(db!=null)
				try{
					ContentValues values = new ContentValues();
					
					values.put("task_id", task.getId());
					db.insert("downloaded_tasks_notifications", null, values);				
				} catch(Exception ex){
					Log.e(TAG, ex.toString());
				}finally{
					db.close();
				}	
		}
	
		/**
		 * Returns ids in query order. When there are none, on failure, or with no database, it
		 * returns an empty array, so callers can read length without a null check.
		 */
		public int[] getTasksIds(){
			Log.i(TAG, "Geting taks ids");
			
			SQLiteDatabase db = dbh.getReadableDatabase();
			int[] tasks_ids;
			
			if(db!=null)
				try{
					String[] campos = new String[]{"task_id"};
					Cursor c = db.query("downloaded_tasks_notifications", campos, null, null, null, null, null);
	
					if(c.moveToFirst()){				
						// The array is sized from the row count, then filled row by row.
						tasks_ids = new int[c.getCount()];
						
						int index = 0;
						do{
							int task_id = c.getInt(0);
							tasks_ids[index] = task_id;
							index++;
						}while(c.moveToNext());
					}
					else
						tasks_ids = new int[0];
					c.close();
				}catch(Exception ex){
					Log.e(TAG, ex.toString());
					tasks_ids = new int[0];					
				}finally{
					db.close();
				}
			else
				tasks_ids = new int[0];
			
			return tasks_ids;
		}
		
	    /**
	     * Returns the tasks named in the notification register, built by the private
	     * getTasks(Cursor), or null on failure. The database closes in finally, after
	     * getTasks(Cursor) has read and closed the cursor.
	     */
	    public ArrayList<Task> getTasks(){
			SQLiteDatabase db = dbh.getReadableDatabase();
			
			if(db!=null)
				try{
					Cursor c = db.query("tasks INNER JOIN downloaded_tasks_notifications ON id=task_id", null, null, null, null, null, null);
					return getTasks(c);
				} catch(Exception ex){
					Log.e(TAG, ex.toString());				
					return null;
				}finally{
					db.close();
				}
			else
				return null;
		}
		
	    /**
	     * Counts only ids that still have a task row, because of the inner join. Returns 0 on
	     * failure or when no database is available.
	     */
	    public int getNotificationsCount(){
	    	
			SQLiteDatabase db = dbh.getReadableDatabase();
			
			if(db!=null)
				try{
					Cursor c = db.query("tasks INNER JOIN downloaded_tasks_notifications ON id=task_id", null, null, null, null, null, null);
					int count = c.getCount();
					c.close();
					
					return count;
				} catch(Exception ex){
					Log.e(TAG, ex.toString());				
					return 0;
				}finally{
					db.close();
				}
			else
				return 0;
	    }
		
	    /**
	     * Turns every cursor row into a Task with its Destiny and closes the cursor. If reading
	     * throws, it returns null instead of a partial list.
	     */
	    private ArrayList<Task> getTasks(Cursor c){		
			ArrayList<Task> tasks;
	
			try{	
				tasks = new ArrayList<Task>();
	
				if (c.moveToFirst()) {
					int idColumIndex = c.getColumnIndex("id");
					int descriptionColumIndex = c.getColumnIndex("description");
					int asigDateColumIndex = c.getColumnIndex("asigned_date");
					int priorityColumIndex = c.getColumnIndex("priority");
					int stateColumIndex = c.getColumnIndex("state");			
					int commentsColumIndex = c.getColumnIndex("comments");		
					int dueDateColumIndex = c.getColumnIndex("due_date");
					int updateAtColumIndex = c.getColumnIndex("update_at");
					int destinyIdColumIndex = c.getColumnIndex("destiny_id");					
					int destinyAddressColumIndex = c.getColumnIndex("destiny_address");
					int destinyLatitudeColumIndex = c.getColumnIndex("destiny_latitude");
					int destinyLongitudeColumIndex = c.getColumnIndex("destiny_longitude");
	
					do{
						int id = c.getInt(idColumIndex);
						String description = c.getString(descriptionColumIndex);
						long asignedDate = c.getLong(asigDateColumIndex);
						int priority = c.getInt(priorityColumIndex);
						int state = c.getInt(stateColumIndex);
						String comments = c.getString(commentsColumIndex);
						long dueDate = c.getLong(dueDateColumIndex);
						long updateAt = c.getLong(updateAtColumIndex);
						String destiny_id = c.getString(destinyIdColumIndex);
						String destiny_address = c.getString(destinyAddressColumIndex);
						Double destiny_latitude = c.getDouble(destinyLatitudeColumIndex);
						Double destiny_longitude = c.getDouble(destinyLongitudeColumIndex);
	
						Destiny destiny = new Destiny(destiny_id, destiny_address, destiny_latitude, destiny_longitude);
						
						Task task = new Task(id, destiny, description, priority, asignedDate, state, comments, dueDate, updateAt);
	
						tasks.add(task);
					}while(c.moveToNext());
				}
				c.close();
	
			} catch(Exception ex){
				Log.e(TAG, ex.toString());
				tasks = null;
			}
					
			return tasks;
		}
	}
}
