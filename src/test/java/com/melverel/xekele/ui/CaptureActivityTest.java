/*
 * Drives the attendance and visit screens under Robolectric. open presses a Home button and builds
 * the screen from the intent Home started, and scan registers an activity for the scan action and
 * hands the screen a scan result. The send runs on a background thread, so waitFor and awaitError
 * poll the main looper until the screen answers. Offline marks go to the ScheduleMannager and
 * VisitsMannager queues. syncAfterConnectivityChange empties those queues by sending the
 * connectivity broadcast and running the started SchedulesVisitsRegisterService by hand.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.schedules.Schedule;
import com.melverel.xekele.schedules.ScheduleMannager;
import com.melverel.xekele.services.SchedulesVisitsRegisterService;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.visits.Visit;
import com.melverel.xekele.visits.VisitsMannager;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Attendance and visits from Home's buttons: the scan (the barcode scanner app's answer is the
 * host's part, given through the activity result), the mark sent to the stand-in server or queued
 * offline, and the queue sent when the connection comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * Action the screens start to scan. scan registers an activity for it so the screens find a
	 * scanner installed, while withoutScannerAppItsInstallIsOffered leaves it unregistered.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Prefix a scan must carry: the screens show the part after it as the destination code, so URL
	 * + "D-001" shows "Código: D-001", and a bare code is refused.
	 */
	private static final String URL = "http://www.tracker.example/destination/";
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void attendanceInputIsSentAndShown() throws Exception {
		// Home starts the attendance screen, which shows the input and output buttons but hides
		// the visits one.
		Activity screen = open(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.home_btn_schedules,
				SchedulesActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_register_output).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.button_register_visits).getVisibility());
		// The minute is taken both before and after the scan, so a send that crosses a minute, say
		// from 09:59 to 10:00, still matches one of the two.
		String before = new SimpleDateFormat("HH:mm").format(new Date());

		scan(screen, R.id.button_register_input, URL + "D-001");
		// The mark is sent on a background thread, so the panel appears only after polling.
		waitFor(() -> screen.findViewById(R.id.register_info_panel).getVisibility() == View.VISIBLE);

		assertEquals("Código: D-001", text(screen, R.id.tView_register_code));
		assertEquals("Destino: Bodega Centro", text(screen, R.id.tView_register_destination));
		String after = new SimpleDateFormat("HH:mm").format(new Date());
		String time = text(screen, R.id.tView_register_time);
		assertTrue(time, time.equals("Hora: " + before) || time.equals("Hora: " + after));
		assertEquals(View.GONE, screen.findViewById(R.id.button_register_input).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.button_register_output).getVisibility());
		// A mark the server accepted leaves nothing in the attendance queue.
		assertEquals(0, ScheduleMannager.getInstance().getUnsynchroniceCount(app));
	}

	@Test
	public void visitIsSentAndShown() throws Exception {
		// Stored before Home is built, so the visits screen runs with a licence-1 profile.
		saveProfile(1);
		Activity screen = open(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.home_btn_visits,
				VisitsActivity.class);
		assertEquals(View.GONE, screen.findViewById(R.id.button_register_input).getVisibility());

		scan(screen, R.id.button_register_visits, URL + "D-002");
		waitFor(() -> screen.findViewById(R.id.register_info_panel).getVisibility() == View.VISIBLE);

		assertEquals("Código: D-002", text(screen, R.id.tView_register_code));
		assertEquals("Destino: Sucursal Reforma", text(screen, R.id.tView_register_destination));
		assertTrue(text(screen, R.id.tView_register_time).matches("Hora: \\d\\d:\\d\\d"));
		assertEquals(View.GONE, screen.findViewById(R.id.button_register_visits).getVisibility());
		assertEquals(0, VisitsMannager.getInstance().getUnsynchroniceCount(app));
	}

	@Test
	public void offlineMarksAreQueuedAndSentWhenTheConnectionReturns() throws Exception {
		saveProfile(1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means the device is offline, so the mark is queued and a
		// cached-notice dialog is shown instead of a send.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Each pair holds the Home button and the screen's mark button: first the attendance
		// output mark, then the visit mark.
		for (int[] mark : new int[][] { { R.id.home_btn_schedules, R.id.button_register_output },
				{ R.id.home_btn_visits, R.id.button_register_visits } }) {
			Activity screen = open(home.get(), mark[0], mark[0] == R.id.home_btn_visits ? VisitsActivity.class
					: SchedulesActivity.class);
			// Home goes to the background as it would behind the opened screen, and it is
			// restarted after each mark so its labels can show the queue counts checked below.
			home.pause().stop();
			scan(screen, mark[1], URL + "D-001");
			AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.schedule_visit_cached), shadowOf(offline).getMessage().toString());
			// Accepting the notice must finish the screen once the main looper has run its pending
			// work.
			offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.isFinishing());
			home.restart().resume();
		}
		// The one queued schedule keeps the code read from the scan.
		Schedule queued = ScheduleMannager.getInstance().getAll(app).get(0);
		assertEquals(2, queued.action);
		assertEquals("D-001", queued.destinationCode);
		assertEquals("Asistencia (1 sin sincronizar)", text(home.get(), R.id.home_btn_schedules));
		assertEquals("Visitas (1 sin sincronizar)", text(home.get(), R.id.home_btn_visits));

		// A connected mobile network counts as online for the marks.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		syncAfterConnectivityChange();

		assertEquals(0, ScheduleMannager.getInstance().getUnsynchroniceCount(app));
		assertEquals(0, VisitsMannager.getInstance().getUnsynchroniceCount(app));
		assertEquals("Asistencia", text(home.get(), R.id.home_btn_schedules));
		assertEquals("Visitas", text(home.get(), R.id.home_btn_visits));
	}

	@Test
	public void markAnsweredAfterTheScreenTurnsIsShown() throws Exception {
		// AsyncTask work is collected instead of run, so the request can be answered only after
		// the screen has been recreated.
		List<Runnable> request = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(request::add);
		ActivityController<SchedulesActivity> screen = Robolectric.buildActivity(SchedulesActivity.class).setup();
		scan(screen.get(), R.id.button_register_input, URL + "D-001");
		// Landscape qualifiers plus configurationChange destroy the screen and build a new one,
		// which must still receive the pending answer.
		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		request.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		// The answer lands in the new screen, and its progress dialog is gone.
		assertEquals("Código: D-001", text(screen.get(), R.id.tView_register_code));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void serverErrorLeavesTheScreenOpenAndTheMarkQueued() throws Exception {
		Activity screen = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		// D-999 is no destination of the technician's company: the server answers NOT_FOUND.
		scan(screen, R.id.button_register_input, URL + "D-999");
		AlertDialog error = awaitError();
		// Positive on the error dialog leaves the screen open, with the panel hidden and the input
		// button back for another try.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(screen.isFinishing());
		assertEquals(View.GONE, screen.findViewById(R.id.register_info_panel).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_register_input).getVisibility());

		// Two visits are queued with the refused code first. After one sync only D-999 remains,
		// for a count of 1 rather than 2, so a refused mark stays queued while the one after it is
		// still sent.
		queueVisit("D-999");
		queueVisit("D-002");
		syncAfterConnectivityChange();
		assertEquals("D-999", VisitsMannager.getInstance().getAll(app).get(0).destinationCode);
		assertEquals(1, VisitsMannager.getInstance().getUnsynchroniceCount(app));
	}

	@Test
	public void noAnswerFromTheServerIsAnErrorAndKeepsTheQueue() throws Exception {
		saveProfile(1);
		Activity screen = Robolectric.buildActivity(VisitsActivity.class).setup().get();
		queueVisit("D-001");
		// The earlier proxy port is restored in finally. setProperty refuses a null value, so the
		// property must already be set before this test runs.
		String proxyPort = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free port, and closing it leaves that port with no listener, so
		// HTTP through a proxy on it gets no answer.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			// Both the direct send and the queued sync go through the unreachable proxy.
			scan(screen, R.id.button_register_visits, URL + "D-001");
			awaitError();
			syncAfterConnectivityChange();
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// A failed send shows no panel, keeps the queued visit and broadcasts no visit
		// synchronization.
		assertEquals(View.GONE, screen.findViewById(R.id.register_info_panel).getVisibility());
		assertEquals(1, VisitsMannager.getInstance().getUnsynchroniceCount(app));
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertFalse(SchedulesVisitsRegisterService.Action_Visit_Synchornized.equals(sent.getAction()));
	}

	@Test
	public void textThatIsNotADestinationUrlIsRefused() throws Exception {
		saveProfile(1);
		VisitsActivity activity = Robolectric.buildActivity(VisitsActivity.class).setup().get();
		// The text lacks the URL prefix, so it is refused with a toast and nothing is queued.
		scan(activity, R.id.button_register_visits, "D-001");

		assertEquals(activity.getString(R.string.captute_activity_no_url), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.register_info_panel).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_register_visits).getVisibility());
		assertEquals(0, VisitsMannager.getInstance().getUnsynchroniceCount(app));
	}

	@Test
	public void withoutScannerAppItsInstallIsOffered() {
		SchedulesActivity activity = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		// No activity is registered for the scan action here, so the button offers the scanner's
		// install instead of starting a scan.
		activity.findViewById(R.id.button_register_output).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.must_install_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting starts a view of the zxing_url resource.
		assertEquals(activity.getString(R.string.zxing_url), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** Clicks Home's button and starts the screen with the intent Home sent. */
	private static Activity open(HomeActivity home, int button, Class<? extends Activity> screen) {
		// Fails when Home starts a different screen than expected. The screen is built from Home's
		// own intent so that its extras arrive.
		home.findViewById(button).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Presses the button; the device's scanner app (the host's part) answers with the text. */
	private static void scan(Activity activity, int button, String text) {
		// The ResolveInfo makes the package manager answer the scan intent, so the screen starts
		// the scan instead of offering an install.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), info);
		activity.findViewById(button).performClick();
		Intent scanIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SCAN, scanIntent.getAction());
		// receiveResult delivers the scanned text in the SCAN_RESULT extra as the screen's
		// activity result, the way the scanner app would.
		shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The connectivity broadcast reaches the poller, whose started service is run here. */
	private void syncAfterConnectivityChange() {
		// Idling delivers the broadcast to the registered receivers, which start services.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Skips intents started for other services and stops at the first
		// SchedulesVisitsRegisterService one, so the broadcast must have started one.
		Intent started;
		while (!(started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent()
				.getClassName().equals(SchedulesVisitsRegisterService.class.getName()))
			;
		// Runs the service on the test thread with the intent the broadcast produced, so the
		// queues are sent before this returns.
		Robolectric.buildIntentService(SchedulesVisitsRegisterService.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog awaitError() throws Exception {
		// Polls until the latest alert dialog shows the register error text, comparing its message
		// as text through String.valueOf.
		String message = app.getString(R.string.register_error_message);
		waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Puts a visit for the code straight into the visits queue with a fixed registered date, so a
	 * sync has something to send.
	 */
	private void queueVisit(String code) {
		Visit visit = new Visit();
		visit.destinationCode = code;
		visit.registeredDate = "01/20/2026 09:00:00";
		VisitsMannager.getInstance().add(app, visit);
	}

	/**
	 * Saves a fixed technician with the given licence id through ProfileMannager.
	 */
	private void saveProfile(int licence) {
		Tecnico tec = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		tec.setLicenceId(licence);
		new ProfileMannager(app).saveProfile(tec);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The mark is sent by an AsyncTask on a real thread: idle until it is done. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs up to 200 rounds of 25 ms, about 5 s, and each round idles the main looper so that
		// results posted from the background thread are handled. The last check fails the test if
		// the condition never held.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}
}
