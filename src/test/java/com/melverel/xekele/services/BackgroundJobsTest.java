package com.melverel.xekele.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactLatlng;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.tasks.Destiny;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.tasks.TasksAlarmReceiver;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.ui.UpdateAvailableActivity;
import com.melverel.xekele.util.DateFormatHelper;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Location, contacts' positions, app updates, upgrade and boot, each through its real trigger
 * (alarm, boot, upgrade) against the stand-in server; the task download and the photo and mark
 * synchronization are tested with their screens. Robolectric records started services without
 * running them, so each test runs the started intent itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private static final String IMEI = TestXEKELEAplication.IMEI;
	/**
	 * A second device id, used to read the positions the server hands to another device.
	 */
	private static final String PEER_IMEI = "356938035643810";
	private XEKELEAplication app;
	private AlarmManager am;
	private LocationManager lm;

	@Before
	public void setUp() {
		app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void locationAlarmTakesAFixKeepsItAndSendsIt() throws Exception {
		// Licence 1 is the case in which the poll's fix is broadcast, unlike licence 0 in the next
		// test.
		saveProfile(1);
		app.scheduleServices();
		fireAlarm(LocationPoller.class, -1);
		ServiceController<RequestLocationService> service = Robolectric
				.buildService(RequestLocationService.class, startedService(RequestLocationService.class)).create();
		// The service registers its location listener off the main thread, so the test waits for
		// it before sending a fix.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(19.4471);
		fix.setLongitude(-99.14);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The poller handles the fix on its own HandlerThread, found by name here, whose looper
		// has to be idled separately from the main one.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals("LocationPoller-PollerThread"))
				shadowOf(((HandlerThread) t).getLooper()).idle();
		// the poll lasts the location interval (15 minutes by default)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));

		assertEquals(19.4471, ContactManager.getInstance().getMyContactLocation().getLatitude(), 1e-9);
		// a peer's download of the positions sees the one just sent
		waitFor(() -> {
			ContactLatlng mine = XEKELEWebService.getContactsLocations(PEER_IMEI).get("7");
			return mine != null && Math.abs(mine.getLatitude() - 19.4471) < 1e-9;
		});
		// After the poll period the service must stop itself, remove its listener and release its
		// wake lock.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pollOfAnotherLicenceEndsWithoutBroadcast() throws Exception {
		saveProfile(0);
		// Built without the alarm's intent, so only the licence decides whether the fix is sent
		// on.
		ServiceController<RequestLocationService> service = Robolectric.buildService(RequestLocationService.class).create();
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));

		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Broadcasts with no component are allowed. Any explicit one, such as a broadcast to
		// LocationReceiver, fails the test.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			assertNull(sent.getComponent());
	}

	@Test
	public void fixIsKeptButNotSentWhenReportingIsOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.report_location_key), false).commit();
		// a send would run at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(19.5);
		fix.setLongitude(-99.2);
		fix.setTime(System.currentTimeMillis());
		// The fix is handed straight to LocationReceiver, without the poller.
		app.sendBroadcast(new Intent(app, LocationReceiver.class).putExtra(RequestLocationService.EXTRA_LOCATION, fix));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(19.5, ContactManager.getInstance().getMyContactLocation().getLatitude(), 1e-9);
		// The server still gives the other device its earlier position, 19.4326, so nothing was
		// sent.
		assertEquals(19.4326, XEKELEWebService.getContactsLocations(PEER_IMEI).get("7").getLatitude(), 1e-9);
	}

	@Test
	public void updateAlarmNotifiesANewerVersion() throws Exception {
		// the installed version is older than the server's latest (1)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		app.scheduleServices();
		fireAlarm(AppUpdatesPoller.class, -1);

		// The notification id is the layout resource's id, which is also how the test looks it up.
		waitFor(() -> notifications().getNotification(R.layout.new_app_actualization_layout) != null);
		assertTrue(app.hasPendingUpdate());
		Notification n = notifications().getNotification(R.layout.new_app_actualization_layout);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UpdateAvailableActivity.class.getName(), open.getComponent().getClassName());
		// The update screen is opened with the server's version, 1, in the "version_code" extra.
		assertEquals(1, open.getIntExtra("version_code", -1));
	}

	@Test
	public void updateOfTheInstalledVersionIsKeptWithoutNotice() throws Exception {
		app.scheduleServices();
		fireAlarm(AppUpdatesPoller.class, -1);

		// The latest update is fetched and stored but, matching the installed version, it is not
		// pending and raises no notification.
		waitFor(() -> app.getLatestUpdate() != null);
		assertFalse(app.hasPendingUpdate());
		assertEquals(0, notifications().size());
	}

	@Test
	public void contactsAlarmKeepsEachContactsLatestPosition() throws Exception {
		// the contacts as the settings screen synchronizes them
		new ProfileMannager(Robolectric.buildActivity(Activity.class).get()).synchronizeContactsWidthServer(IMEI);
		// Maria's device reports a new position (positions known before are kept process-wide)
		XEKELEWebService.senLocation(PEER_IMEI, 19.4301, -99.16,
				DateFormatHelper.getLocationRegisterDateFormat(System.currentTimeMillis()));
		app.scheduleServices();
		fireAlarm(ContactsLocationsPoller.class, -1);

		waitFor(() -> {
			// The contact is looked up by digits-only phone number, the key form that
			// ContactManagerTest checks.
			ContactLocation maria = ContactManager.getInstance().getContactLocation("5523456789");
			return maria != null && Math.abs(maria.getLatitude() - 19.4301) < 1e-9;
		});
	}

	@Test
	public void upgradeTellsTheServerTheInstalledVersion() {
		app.saveCompanyCode("XK100");
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		// handleIntent runs the IntentService's work on the test thread with the intent the
		// package-replaced receiver started.
		Robolectric.buildIntentService(PushXekeleMetaDataService.class, startedService(PushXekeleMetaDataService.class))
				.create().handleIntent();

		assertEquals(1, standin.StandInServer.shared().installedVersion(IMEI));
	}

	@Test
	public void bootReArmsTheAlarmsAndStartsTheSplash() {
		saveProfile(0);
		TaskMannager tasks = new TaskMannager(app);
		long now = System.currentTimeMillis();
		// A task due one hour from now. Its id, 201, is also the alarm's request code.
		Task task = new Task(201, new Destiny("D-001", "Almacen", 19.43, -99.13), "Revisar", Task.priority_low, now, Task.state_acepted, "", now + 3600000, now);
		tasks.saveTask(task);
		tasks.setDueDateAlarm(task);
		// a reboot drops the system's alarms; the app's register keeps them
		am.cancel(PendingIntent.getBroadcast(app, 201, new Intent(app, TasksAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		assertNull(alarm(TasksAlarmReceiver.class, 201));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarm(LocationPoller.class, -1));
		assertEquals(com.melverel.xekele.ui.SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After boot the task alarm is armed again for the task's own due time, now plus one hour.
		assertEquals(now + 3600000, alarm(TasksAlarmReceiver.class, 201).triggerAtTime);
	}

	@Test
	public void bootWithoutProfileArmsAndStartsNothing() {
		// Without a saved profile, boot must arm no alarm and open no screen.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Saves the user's profile with the given licence id. The phone number matches the "own"
	 * number in ContactManagerTest.
	 */
	private void saveProfile(int licence) {
		Tecnico tec = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		tec.setLicenceId(licence);
		new ProfileMannager(app).saveProfile(tec);
	}

	/** The armed alarm whose broadcast reaches this receiver (and this task id, unless -1). */
	private ScheduledAlarm alarm(Class<?> receiver, int taskId) {
		// Scans every scheduled alarm and matches on the target receiver class of the saved
		// intent. A taskId of -1 accepts any task id, and any other value must equal the Task_ID
		// extra.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(receiver.getName())
					&& (taskId == -1 || intent.getIntExtra(TaskMannager.Task_ID, -1) == taskId))
				return alarm;
		}
		return null;
	}

	private void fireAlarm(Class<?> receiver, int taskId) {
		ScheduledAlarm alarm = alarm(receiver, taskId);
		if (alarm == null)
			fail("no alarm for " + receiver.getSimpleName());
		// Firing only delivers the broadcast. Idling the main looper is what runs the receiver.
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startedService(Class<?> service) {
		// Takes the next started service off the queue, so calls must follow the order in which
		// services were started.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		return started;
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Background work (AsyncTask, the poller thread) runs on real threads: idle until it is done. */
	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 250 passes of 20 ms, about five real seconds. The final assertTrue is what fails a
		// condition that never became true.
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}
}
