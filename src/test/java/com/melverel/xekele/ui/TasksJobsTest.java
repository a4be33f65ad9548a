/*
 * Drives the task list, task detail and notes history screens, the due and download alarms, and
 * the download service under Robolectric, checking each job against what TaskMannager, the web
 * service, the alarm manager and the notification manager then hold. The setUp executor runs every
 * AsyncTask inline and records its runnable in background, so result() can later read each server
 * call's answer back from its FutureTask. Screens are reached through openFromHome, which follows
 * the intent Home's tasks button starts. List contents are read with ids() and popup contents from
 * the app's latest popup window. Main-looper work is drained with idle(), and the list's filter
 * thread is polled with waitFor.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.AddTaskNoteResponse;
import com.melverel.xekele.response.ApplicationUpdate;
import com.melverel.xekele.response.ChangeTaskDueDateResponse;
import com.melverel.xekele.services.DownloadTasksService;
import com.melverel.xekele.tasks.Destiny;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.tasks.TasksAlarmReceiver;
import com.melverel.xekele.tasks.UpdateTasks;
import com.melverel.xekele.tasks.downloadTaskPoller;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.util.DateFormatHelper;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The task jobs as the technician does them, from Home's tasks button (licence-1 profile stored
 * here) or the intents the app sends, against the stand-in server (tasks 101, 102, 103).
 */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {

	/**
	 * One hour in milliseconds (60 × 60 × 1000), used to place due dates and as the expected
	 * offset of the one-hour due-date button.
	 */
	private static final long HOUR = 3600000L;
	private XEKELEAplication app;
	private TaskMannager tasks;
	/**
	 * Every runnable handed to the AsyncTask executor, in start order. JUnit builds a new test
	 * object per method, so the list starts empty in each test. result() casts these entries to
	 * FutureTask.
	 */
	private final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		// Built on the same application the screens run in, so the tests can seed tasks and read
		// back what the screens stored.
		tasks = new TaskMannager(app);
		// AsyncTasks run at once; their results stay readable
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// Recorded before it runs, so the order in background is the order the calls were
			// started, which result() depends on.
			background.add(r);
			r.run();
		});
	}

	@Test
	public void listDownloadsSearchesFiltersAndKeepsItsSort() throws Exception {
		// Opening the list does not fill it; only the refresh below downloads tasks.
		TasksActivity list = openFromHome().get();
		assertEquals(List.of(), ids(list));
		click(list, R.id.btn_refres);
		// newest assignment first
		assertEquals(List.of(102, 101, 103), ids(list));
		// Child 0 is the first visible row, which is task 102 in the order just asserted.
		View row = list.getListView().getChildAt(0);
		assertEquals("Sucursal Reforma", text(row, R.id.lbl_destiny));
		assertEquals("Instalar el lector de tarjetas", text(row, R.id.lbl_description));
		// The due-date label is the stored due date passed through DateFormatHelper.getDate with
		// false.
		assertEquals(DateFormatHelper.getDate(tasks.getTask(102).getDueDate(), false), text(row, R.id.lbl_due_date));
		// resId compares the resource a drawable was built from, since two Drawable objects from
		// one resource are not equal.
		assertEquals(R.drawable.state_acepted_button, resId(((ImageView) row.findViewById(R.id.imgView_state)).getDrawable()));
		assertEquals(R.drawable.task_medium_priority_backg, resId(row.findViewById(R.id.taskLayout).getBackground()));

		// the server deletes task 101 (state 8): the next refresh drops it
		XEKELEWebService.updateTaskStatus(tasks.getTask(101), Task.state_deleted, TestXEKELEAplication.IMEI);
		click(list, R.id.btn_refres);
		assertEquals(List.of(102, 103), ids(list));

		// The search bar filters as the text changes, and the typed text is echoed in the filter
		// label.
		click(list, R.id.btn_search);
		EditText search = (EditText) list.findViewById(R.id.edt_search);
		search.setText("lamparas");
		waitFor(() -> ids(list).equals(List.of(103)));
		assertEquals("lamparas", text(list.getWindow().getDecorView(), R.id.lbl_textFilter));
		// back closes the bar, then clears the search; the bar's watcher goes with it
		back(list);
		back(list);
		waitFor(() -> ids(list).equals(List.of(102, 103)));
		assertTrue(shadowOf(search).getWatchers().isEmpty());

		// Picking low priority keeps only task 103. The all-priority entry then restores both
		// tasks.
		click(list, R.id.btn_filter);
		popup(R.id.btn_filter_priority_low).performClick();
		waitFor(() -> ids(list).equals(List.of(103)));
		click(list, R.id.btn_filter);
		popup(R.id.btn_filter_all_priority).performClick();
		waitFor(() -> ids(list).equals(List.of(102, 103)));
		// Sorting by due date reverses the order to 103 then 102.
		click(list, R.id.btn_sort);
		popup(R.id.btn_sort_by_due_date).performClick();
		waitFor(() -> ids(list).equals(List.of(103, 102)));

		// the sort is kept for the next time the list opens
		assertEquals(List.of(103, 102), ids(openFromHome().get()));
	}

	@Test
	public void stateChangesAreSentAndKeptOnlyWhenTheServerAccepts() throws Exception {
		ActivityController<TasksActivity> controller = openFromHome();
		click(controller.get(), R.id.btn_refres);
		// Taken after the refresh so the stored task 201 is placed relative to the time the list
		// was filled.
		long now = System.currentTimeMillis();
		// a task the server does not know
		tasks.saveTask(new Task(201, new Destiny("D-001", "Bodega Centro", 19.434, -99.135), "Inventario",
				Task.priority_low, now + 100 * HOUR, Task.state_asigned, "", Task.unSetDueDate, now));
		// a rebuilt screen (rotation) still acts on the states picked in its rows
		TasksActivity list = controller.recreate().get();
		// Lets the recreated screen load its rows before they are read.
		idle();
		// The stored task 201 heads the list, followed by the refreshed tasks in their usual
		// order.
		assertEquals(List.of(201, 102, 101, 103), ids(list));

		// Child 2 is task 101 in the order 201, 102, 101, 103. State index 1 is accepted, per
		// pickState's six-state order.
		list.getListView().getChildAt(2).findViewById(R.id.imgView_state).performClick();
		pickState(1);
		assertEquals(Task.state_acepted, tasks.getTask(101).getState());
		assertEquals(Task.state_acepted, onServer(101).getState());
		// accepted with a due date: its alarm is armed
		assertEquals(tasks.getTask(101).getDueDate(), alarm(TasksAlarmReceiver.class, 101).triggerAtTime);

		// from the detail popup's state icon
		list.getListView().performItemClick(null, 3, 0);
		popup(R.id.imgView_state).performClick();
		pickState(4);
		assertEquals(Task.state_done, tasks.getTask(103).getState());
		assertEquals(Task.state_done, onServer(103).getState());

		// Child 0 is task 201, which the server rejects. The error dialog shows and the stored
		// state stays assigned, so a state is kept only after the server accepts it.
		list.getListView().getChildAt(0).findViewById(R.id.imgView_state).performClick();
		pickState(1);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(list.getString(R.string.update_state_error_message), shadowOf(error).getMessage().toString());
		assertEquals(Task.state_asigned, tasks.getTask(201).getState());

		// an updater built with a state sends that state
		new UpdateTasks(Task.state_executing).execute(tasks.getTask(102));
		assertEquals(Task.state_executing, onServer(102).getState());
	}

	@Test
	public void detailAddsANoteAndSetsTheDueDate() throws Exception {
		TasksActivity list = openFromHome().get();
		click(list, R.id.btn_refres);
		// Position 0 is task 102. Its detail popup's edit button starts the detail screen for a
		// result.
		list.getListView().performItemClick(null, 0, 0);
		popup(R.id.btn_edit).performClick();
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, edit.intent).setup().get();
		// The destiny field joins the destiny code and name with " - ".
		assertEquals("D-002 - Sucursal Reforma", text(detail.getWindow().getDecorView(), R.id.edt_destiny));

		((CheckBox) detail.findViewById(R.id.chbox_notes)).setChecked(true);
		((EditText) detail.findViewById(R.id.edt_notes)).setText("Falta una pieza");
		((CheckBox) detail.findViewById(R.id.chbox_due_date)).setChecked(true);
		click(detail, R.id.btn_due_date);
		// Taken just before the one-hour button is pressed. The check below allows 60000 ms (one
		// minute) for the time between the two.
		long inAnHour = System.currentTimeMillis() + HOUR;
		popup(R.id.btn_in_1_hour).performClick();
		click(detail, R.id.btn_save);

		Task stored = tasks.getTask(102);
		assertEquals("Falta una pieza", stored.getComment());
		assertEquals(inAnHour, stored.getDueDate(), 60000);
		// Both answers come from the background calls the save started. result() finds each one by
		// its response type.
		assertEquals(1, result(AddTaskNoteResponse.class).getResponseValue());
		assertEquals("OK", result(ChangeTaskDueDateResponse.class).getStatus());
		// Compared after dividing by 1000, so only whole seconds must match between the stored
		// copy and the server's.
		assertEquals(stored.getDueDate() / 1000, onServer(102).getDueDate() / 1000);
		// task 102 is accepted: its due alarm is armed
		assertEquals(stored.getDueDate(), alarm(TasksAlarmReceiver.class, 102).triggerAtTime);

		// the list takes the detail's result
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Hands the detail's result intent back to the list, as happens when the detail screen
		// closes.
		shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		// The list's first item now carries the due date the detail saved.
		assertEquals(stored.getDueDate(), ((Task) list.getListView().getAdapter().getItem(0)).getDueDate());

		list.getListView().performItemClick(null, 0, 0);
		assertEquals("Falta una pieza", ((TextView) popup(R.id.lbl_comments)).getText().toString());
		popup(R.id.btn_notes_history).performClick();
		ActivityController<TaskNotesHistorialActivity> history = Robolectric
				.buildActivity(TaskNotesHistorialActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// Lets the history screen load its notes before its rows are read.
		idle();
		assertEquals("Falta una pieza", text(history.get().getListView().getChildAt(0), R.id.lbl_nota));
		// left with the Home key and come back to, the notes stay
		history.pause().stop().restart().start().resume();
		assertEquals(1, history.get().getListView().getAdapter().getCount());
	}

	@Test
	public void detailKeepsTypedNotesAndPickedDateOverARotation() {
		tasks.saveTask(new Task(201, new Destiny("D-001", "Bodega Centro", 19.434, -99.135), "Inventario",
				Task.priority_low, 0L, Task.state_asigned, "", Task.unSetDueDate, 0L));
		// Extra id names the stored task to edit, and position is the list row it came from.
		Intent open = new Intent(app, TaskDetailActivity.class).putExtra("id", 201).putExtra("position", 0);
		ActivityController<TaskDetailActivity> controller = Robolectric.buildActivity(TaskDetailActivity.class, open).setup();
		((CheckBox) controller.get().findViewById(R.id.chbox_notes)).setChecked(true);
		((EditText) controller.get().findViewById(R.id.edt_notes)).setText("Falta una pieza");
		((CheckBox) controller.get().findViewById(R.id.chbox_due_date)).setChecked(true);
		click(controller.get(), R.id.btn_due_date);
		long inAnHour = System.currentTimeMillis() + HOUR;
		popup(R.id.btn_in_1_hour).performClick();
		// Saved on the rebuilt screen, so the typed note and the picked date must survive
		// recreate.
		click(controller.recreate().get(), R.id.btn_save);

		Task stored = tasks.getTask(201);
		assertEquals("Falta una pieza", stored.getComment());
		assertEquals(inAnHour, stored.getDueDate(), 60000);
		// a task no longer stored: the screen still rotates
		Robolectric.buildActivity(TaskDetailActivity.class, open.putExtra("id", 999)).setup().recreate();
	}

	@Test
	public void customDueDateInThePastIsRefused() {
		tasks.saveTask(new Task(201, new Destiny("D-001", "Bodega Centro", 19.434, -99.135), "Inventario",
				Task.priority_low, 0L, Task.state_asigned, "", Task.unSetDueDate, 0L));
		// the intent the list and the calendars send
		Intent open = new Intent(app, TaskDetailActivity.class).putExtra("id", 201).putExtra("position", 0);
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, open).setup().get();
		((CheckBox) detail.findViewById(R.id.chbox_due_date)).setChecked(true);
		click(detail, R.id.btn_due_date);
		popup(R.id.btn_custom_due_date).performClick();
		// The custom date window is now the latest popup, so popup(R.id.btn_set) reaches its set
		// button.
		PopupWindow custom = shadowOf(app).getLatestPopupWindow();
		DatePicker date = (DatePicker) custom.getContentView().findViewById(R.id.datePicker_due_date);
		Calendar day = Calendar.getInstance();
		// Moves the date to yesterday, which the set button must refuse.
		day.add(Calendar.DAY_OF_MONTH, -1);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		popup(R.id.btn_set).performClick();

		assertEquals("No se puede especificar una fecha u hora del pasado", ShadowToast.getTextOfLatestToast());
		// A refused date leaves the window open and the due-date button still showing the unset
		// text.
		assertTrue(custom.isShowing());
		assertEquals(detail.getString(R.string.unset_due_date), text(detail.getWindow().getDecorView(), R.id.btn_due_date));

		// Plus two days from yesterday is tomorrow, which is accepted and closes the window.
		day.add(Calendar.DAY_OF_MONTH, 2);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		popup(R.id.btn_set).performClick();
		assertFalse(custom.isShowing());
		assertTrue(text(detail.getWindow().getDecorView(), R.id.btn_due_date).startsWith(
				DateFormatHelper.getDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))));
	}

	@Test
	public void dueAlarmNotificationOpensTheTask() {
		long now = System.currentTimeMillis();
		Task task = new Task(201, new Destiny("D-001", "Bodega Centro", 19.434, -99.135), "Inventario",
				Task.priority_low, now, Task.state_acepted, "", now + HOUR, now);
		tasks.saveTask(task);
		// Arms the alarm for the due date now + HOUR, which the next lines find and check.
		tasks.setDueDateAlarm(task);
		ScheduledAlarm alarm = alarm(TasksAlarmReceiver.class, 201);
		assertEquals(now + HOUR, alarm.triggerAtTime);

		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		idle();
		// The due notification is posted under the task id 201, and its title is the destiny name.
		Notification due = notifications().getNotification(201);
		assertEquals("Bodega Centro", shadowOf(due).getContentTitle().toString());
		// Opening the list with the notification's saved intent shows that task's detail popup.
		Robolectric.buildActivity(TasksActivity.class, shadowOf(due.contentIntent).getSavedIntent()).setup();
		idle();
		assertEquals("D-001 - Bodega Centro", ((TextView) popup(R.id.lbl_destiny)).getText().toString());
	}

	@Test
	public void dueAlarmStaysQuietWhileAnUpdateIsPending() {
		long now = System.currentTimeMillis();
		Task task = new Task(201, new Destiny("D-001", "Bodega Centro", 19.434, -99.135), "Inventario",
				Task.priority_low, now, Task.state_acepted, "", now + HOUR, now);
		tasks.saveTask(task);
		tasks.setDueDateAlarm(task);
		// Marks a newer app version as pending before the alarm fires, so the receiver posts
		// nothing.
		pendingUpdate();

		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(TasksAlarmReceiver.class, 201));
		idle();
		assertEquals(0, notifications().size());
	}

	/**
	 * The download alarm's poller starts the service: new tasks are stored and notified (the
	 * notification opens those tasks), an open list refreshes, an accepted task's due alarm is
	 * armed, and a task the server deleted (state 8) goes at the next download.
	 */
	@Test
	public void alarmDownloadNotifiesTheNewTasksAndAnOpenListRefreshes() throws Exception {
		// task 101 is already known here
		tasks.saveTask(XEKELEWebService.downloadTasks(TestXEKELEAplication.IMEI).getTasks().get(0));
		// The open list shows only the one task stored so far.
		TasksActivity open = openFromHome().get();
		assertEquals(List.of(101), ids(open));

		Intent service = download();
		assertEquals(DownloadTasksService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so the download has finished
		// when it returns.
		Robolectric.buildIntentService(DownloadTasksService.class, service).create().handleIntent();
		// The open list refreshes off the main thread, so this polls until all three tasks show.
		waitFor(() -> ids(open).size() == 3);
		assertEquals(tasks.getTask(102).getDueDate(), alarm(TasksAlarmReceiver.class, 102).triggerAtTime);

		// The new-tasks notification is posted under the id R.layout.home, not a task id.
		Notification news = notifications().getNotification(R.layout.home);
		Intent intent = shadowOf(news.contentIntent).getSavedIntent();
		// Only the tasks new to this download are listed. Task 101 was stored already.
		assertArrayEquals(new int[] { 102, 103 }, intent.getIntArrayExtra(TaskMannager.Tasks_IDS));
		TasksActivity list = Robolectric.buildActivity(TasksActivity.class, intent).setup().get();
		assertEquals(List.of(102, 103), ids(list));
		// Opening the list from that notification removes it.
		assertNull(notifications().getNotification(R.layout.home));

		XEKELEWebService.updateTaskStatus(tasks.getTask(101), Task.state_deleted, TestXEKELEAplication.IMEI);
		// A second download, run without an intent, drops the task the server marked deleted.
		Robolectric.buildIntentService(DownloadTasksService.class).create().handleIntent();
		assertNull(tasks.getTask(101));
		assertEquals(2, tasks.getTotalTasks());
	}

	@Test
	public void offlineDownloadChangesNothing() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the service must store nothing and broadcast no new-tasks
		// action.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildIntentService(DownloadTasksService.class).create().handleIntent();
		assertEquals(0, tasks.getTotalTasks());
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			assertFalse(DownloadTasksService.Action_New_Tasks.equals(sent.getAction()));
	}

	@Test
	public void pendingUpdateStopsTheDownload() {
		// With an update pending, firing the download alarm starts no service, so download()
		// returns null.
		pendingUpdate();
		assertNull(download());
	}

	/** Arms the app's alarms and fires the task download's; the service it started, if any. */
	private Intent download() {
		// Arms all of the app's alarms, then fires the first one aimed at downloadTaskPoller. The
		// -1 passed to alarm() matches any task id. The result is null when no service was
		// started.
		app.scheduleServices();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(downloadTaskPoller.class, -1));
		idle();
		return shadowOf(app).getNextStartedService();
	}

	private void pendingUpdate() {
		ApplicationUpdate update = new ApplicationUpdate();
		// One above the installed version code, so the stored update counts as newer than the
		// running build.
		update.setCode(app.getVersionCode() + 1);
		app.setLatestUpdate(update);
	}

	private ActivityController<TasksActivity> openFromHome() {
		// Stored with licence id 1 before Home is built, so Home reads this profile when it
		// starts.
		Tecnico tec = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		tec.setLicenceId(1);
		new ProfileMannager(app).saveProfile(tec);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_btn_task).performClick();
		// Built from the intent Home started, then idled so the list's start-up work has run. The
		// controller is returned so callers can recreate the screen.
		ActivityController<TasksActivity> list = Robolectric.buildActivity(TasksActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		idle();
		return list;
	}

	private static List<Integer> ids(TasksActivity list) {
		// Reads the adapter rather than the visible rows, so items scrolled off screen are counted
		// too. Every item must be a Task.
		ListAdapter adapter = list.getListView().getAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((Task) adapter.getItem(i)).getId());
		return ids;
	}

	private Task onServer(int id) {
		// Downloads the server's whole list on each call and picks the matching id. It returns
		// null when the server no longer lists that task.
		for (Task t : XEKELEWebService.downloadTasks(TestXEKELEAplication.IMEI).getTasks())
			if (t.getId() == id)
				return t;
		return null;
	}

	/** The armed alarm whose broadcast reaches this receiver (and this task id, unless -1). */
	private ScheduledAlarm alarm(Class<?> receiver, int taskId) {
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The intent saved in the alarm's PendingIntent tells which receiver and which task
			// the alarm is for. A missing Task_ID extra reads as -1. The first match in scheduled
			// order is returned, or null when none match.
			Intent sent = shadowOf(a.operation).getSavedIntent();
			if (sent.getComponent().getClassName().equals(receiver.getName())
					&& (taskId == -1 || sent.getIntExtra(TaskMannager.Task_ID, -1) == taskId))
				return a;
		}
		return null;
	}

	/** The answer of the server call the screen ran in the background. */
	private <T> T result(Class<T> type) throws Exception {
		// Scans in start order, and the first value of the requested type wins, so a later call
		// with the same response type is never returned. Each runnable already ran, so get()
		// returns at once, or throws ExecutionException if that call failed.
		for (Runnable r : background) {
			Object value = ((FutureTask<?>) r).get();
			if (type.isInstance(value))
				return type.cast(value);
		}
		return null;
	}

	private View popup(int id) {
		// Searches only the most recent popup window. It returns null when that window has no view
		// with this id.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Picks one of the six states (assigned..cancelled) in the open quick-action window. */
	private void pickState(int index) {
		// The index counts children of the quickaction container: 1 is accepted and 4 is done in
		// these tests. After idle, the window must have closed.
		PopupWindow actions = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) actions.getContentView().findViewById(R.id.quickaction)).getChildAt(index).performClick();
		idle();
		assertFalse(actions.isShowing());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void click(Activity activity, int id) {
		// Idles after the click so work the click posted to the main looper has run before the
		// caller asserts.
		activity.findViewById(id).performClick();
		idle();
	}

	private static void back(Activity activity) {
		// Only the key-down event is sent, straight to onKeyDown, and no key-up follows.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// Fails with an assertion, rather than a NullPointerException, when the id is not under
		// this parent.
		assertNotNull(view);
		return view.getText().toString();
	}

	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void idle() {
		// Runs every task now due on the paused main looper, including ones those tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's filter runs on its own thread: idle until it is done. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 250 tries 20 ms apart, about five seconds. Each idle lets results posted from
		// the filter thread reach the list. The final assert fails the test if the condition never
		// became true.
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.call());
	}
}
