/*
 * Drives the first-run path with Robolectric, screen by screen. Each test builds an activity from
 * the intent the previous screen started. It then clicks views and idles the main looper, or waits
 * out a progress dialog, before it asserts on started intents, dialogs, toasts, the stored profile
 * and the scheduled alarms. The app field and the ContactManager singleton are shared state, and
 * both are set up again before each test. A click on a dialog button must be followed by idling
 * the looper before the started activity is read, because until then the click's work has not run.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.response.ApplicationUpdate;
import com.melverel.xekele.services.LocationPoller;
import com.melverel.xekele.tasks.downloadTaskPoller;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The way in, as a new user meets it: from the launcher to home and its settings. */
@RunWith(RobolectricTestRunner.class)
public class WayInTest {

	/**
	 * The update's URL, expected back verbatim as the data of the view intent that the update
	 * screen starts.
	 */
	private static final String APK = "http://www.tracker.example:6401/apk/xekele-99.apk";
	private XEKELEAplication app;

	@Before
	public void setUp() {
		// The cast holds only if the application Robolectric creates for these tests is an
		// XEKELEAplication.
		app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		// The singleton outlives each test's application, so it is shut down first. That way the
		// contact counts asserted later start from what this test loads.
		ContactManager.getInstance().shutdown();
	}

	// ------------------------------------------------------------------ launch

	@Test
	public void splashRoutesByStoredState() {
		Activity splash = launch();
		// A typeface other than the default on the title means a font was set on it.
		assertNotEquals(Typeface.DEFAULT, ((TextView) splash.findViewById(R.id.tviewXekele)).getTypeface());
		assertTrue(text(splash, R.id.versionNumber).contains(app.getVersionName()));
		// With no company code stored, the splash goes to the legal notice. leave advances the
		// looper 2000 ms so the splash's delayed start runs.
		assertEquals(AvisoLegalActivity.class.getName(), leave(splash).getComponent().getClassName());
		app.saveCompanyCode("XK100");
		// With a code stored but no profile, the splash goes to the profile screen instead.
		assertEquals(UserProfileActivity.class.getName(), leaveSplash().getComponent().getClassName());

		new ProfileMannager(app).saveProfile(technician(1));
		Contact ana = new Contact();
		ana.setName("Ana");
		ana.setPhoneNumber("5511112222");
		ana.setEmail("ana@xekele.example");
		new ProfileMannager(app).saveLocalContact(ana);
		// Once a profile and a local contact are stored, the splash heads home.
		assertEquals(HomeActivity.class.getName(), leaveSplash().getComponent().getClassName());
		// The splash has also loaded the local contact, which the manager finds by its phone
		// number.
		assertNotNull(ContactManager.getInstance().getContact("5511112222"));
	}

	@Test
	public void conflictingPackageOnlyOffersItsUninstall() {
		android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
		other.packageName = "com.goctex.sgft";
		// Once this package is installed, the splash shows only the unsupported-version dialog.
		shadowOf(app.getPackageManager()).installPackage(other);
		Activity splash = launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.unsupported_version_message), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog delivers a button click through a handler message. Idling the main looper
		// runs it, and only then is the uninstall start recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent uninstall = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// ACTION_DELETE names its target as a package: URI.
		assertEquals("package:com.goctex.sgft", uninstall.getDataString());
		// After offering the uninstall, the splash finishes instead of moving on.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void pendingUpdateLeadsToTheUpdateScreenWhoseLinksOpen() {
		ApplicationUpdate update = new ApplicationUpdate();
		update.setCode(99);
		update.setName("9.9");
		update.setDescription("Fotos de destinos");
		update.setUrl(APK);
		// With a latest update stored, the splash opens with a dialog whose positive button leads
		// to the update screen.
		app.setLatestUpdate(update);
		Activity splash = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The update screen is built from the intent the splash started, so it gets whatever the
		// splash put in it.
		UpdateAvailableActivity screen = Robolectric.buildActivity(UpdateAvailableActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();

		// update_version is a format string that takes the version name.
		assertEquals(String.format(app.getString(R.string.update_version), "9.9"), text(screen, R.id.tViewUpdateVersion));
		assertEquals("Fotos de destinos", text(screen, R.id.tViewUpdateDescription));
		screen.findViewById(R.id.tViewXekeleLink).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(APK, open.getDataString());
		screen.findViewById(R.id.tViewGooglePlayLink).performClick();
		// The second link opens the application's Google Play link.
		assertEquals(app.getGooglePlayLink(), shadowOf(screen).getNextStartedActivity().getDataString());
	}

	// ------------------------------------------------------------------ legal notice and company code

	@Test
	public void legalNoticeTakesTheCompanyCodeOnTheWayToTheProfile() throws Exception {
		// The splash's own intent is passed, and XK100 is a code the server accepts.
		AvisoLegalActivity notice = submit(leaveSplash(), true, "XK100");
		assertEquals("XK100", app.getCompanyCode());
		Intent next = shadowOf(notice).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
		// The profile screen is told it came from the legal notice through the calling_activity
		// extra.
		assertEquals(AvisoLegalActivity.class.getName(), next.getStringExtra("calling_activity"));
	}

	@Test
	public void unknownCodeShowsItsDialogAndSavesNothing() throws Exception {
		// An unknown code reaches the server check, so a dialog shows, but no code is stored and
		// no screen starts.
		AvisoLegalActivity notice = submit(null, true, "ZZ999");
		assertEquals(app.getString(R.string.invalid_company_code_message), message(ShadowDialog.getLatestDialog()));
		assertNull(app.getCompanyCode());
		assertNull(shadowOf(notice).getNextStartedActivity());
	}

	@Test
	public void termsAndCodeAreRequiredBeforeAnyCheck() throws Exception {
		submit(null, false, "XK100");
		assertEquals(app.getString(R.string.accept_terms_conditions), ShadowToast.getTextOfLatestToast());
		// A code made only of spaces counts as missing.
		submit(null, true, " ");
		assertEquals(app.getString(R.string.set_company_code), ShadowToast.getTextOfLatestToast());
		assertNull(app.getCompanyCode());
		// Both refusals are toasts raised before the server check, so no dialog of any kind
		// appears.
		assertNull(ShadowDialog.getLatestDialog());
	}

	// ------------------------------------------------------------------ profile

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileIsDownloadedThenSentWithItsPhotoAndLeadsHome() throws Exception {
		app.saveCompanyCode("XK100");
		// The profile screen downloads the stored profile when it starts. waitForProgress lets
		// that task finish before the fields are read.
		ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class, leaveSplash()).setup();
		waitForProgress();
		UserProfileActivity profile = screen.get();
		assertEquals("jperez", text(profile, R.id.edt_user_name));
		assertEquals("5512345678", text(profile, R.id.edt_phone));
		// The same download stored two contacts.
		assertEquals(2, ContactManager.getInstance().getAllContacts().size());

		profile.findViewById(R.id.imgView_my_photo).performClick();
		// The photo button's start is recorded in both queues. The for-result one gives the intent
		// to answer, and the plain one shows it is a chooser.
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());
		File png = new File(app.getCacheDir(), "me.png");
		Bitmap picked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(png)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The pick is answered with a 40x30 PNG written to the cache. The screen decodes it and
		// shows it at its own 40 px width.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgView_my_photo)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());

		((EditText) profile.findViewById(R.id.edt_first_name)).setText("Juan Carlos");
		// the device turned while the profile is sent: the screen on show gets the answer and closes
		List<Runnable> sending = new ArrayList<Runnable>();
		// Tasks go into the list instead of running, so the send is held while the screen is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(sending::add);
		profile.findViewById(R.id.btn_update_profile).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		// The rotation recreates the activity. From here screen.get() is the new instance, and it
		// must be the one that receives the send's result.
		screen.configurationChange();
		// The default executor is restored for any later task. The held send is then run directly
		// on this thread.
		ShadowPausedAsyncTask.reset();
		sending.get(0).run();
		// The send's completion is posted to the main looper, and waitForProgress idles it.
		waitForProgress();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the confirmation, the new instance closes and starts the splash.
		assertTrue(screen.get().isFinishing());
		Intent splash = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
		assertEquals("Juan Carlos", new ProfileMannager(app).getProfile().getFirstName());
		// Downloading the profile again shows what the server received: the edited first name and
		// the 40 px photo.
		Tecnico sent = XEKELEWebService.downloadProfile(TestXEKELEAplication.IMEI, true).getResult();
		assertEquals("Juan Carlos", sent.getFirstName());
		assertEquals(40, sent.getPhoto().getWidth());
		// After the send, the location alarm repeats every 10 minutes, which is 600000 ms.
		assertEquals(10 * 60000L, interval(LocationPoller.class));
		// The splash started by the profile screen now goes home.
		assertEquals(HomeActivity.class.getName(), leave(Robolectric.buildActivity(SplashScreen.class, splash).setup().get())
				.getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCameraPhotoPickedOnMyProfileOutlivesLeavingIt() throws Exception {
		ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class).setup();
		screen.get().findViewById(R.id.imgView_my_photo).performClick();
		Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// a photo's worth of detail
		int[] pixels = new int[1000 * 750];
		// A fixed seed makes the noise the same on every run. Noise compresses poorly, so the JPEG
		// stays large.
		Random grain = new Random(7);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | grain.nextInt(0x1000000);
		File jpg = new File(app.getCacheDir(), "camera.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(pixels, 1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));

		// Home: the saved state goes through the binder, whose buffer holds 1 MB
		Bundle state = new Bundle();
		// Pause, stop and save is the sequence pressing Home gives.
		screen.pause().stop().saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		// A raw 1000x750 ARGB_8888 bitmap is 1000*750*4 = 3,000,000 bytes, nearly three times the
		// limit. The state must stay under 1 MB once parcelled.
		assertTrue(parcel.dataSize() < 1024 * 1024);
		parcel.recycle();
		// A fresh instance restored from that state must still show the photo at its full 1000 px
		// width.
		MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup(state).get();
		ImageView photo = (ImageView) again.findViewById(R.id.imgView_my_photo);
		assertEquals(1000, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aMissingFieldSendsNothing() throws Exception {
		new ProfileMannager(app).saveProfile(technician(1));
		HomeActivity home = home();
		home.findViewById(R.id.home_btn_profile).performClick();
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Opened from home, the profile screen is filled from the stored profile.
		assertEquals("Juan", text(profile, R.id.edt_first_name));
		((EditText) profile.findViewById(R.id.edt_email)).setText("jperez@");
		// An email ending in @ is refused with the all-data-needed toast before any send, so no
		// dialog opens.
		profile.findViewById(R.id.btn_update_profile).performClick();
		assertEquals(app.getString(R.string.my_profile_all_data_needed_message), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	// ------------------------------------------------------------------ home

	@Test
	public void homeButtonsMenuAndSurveys() {
		new ProfileMannager(app).saveProfile(technician(1));
		HomeActivity home = home();
		// each screen's own test opens it from its button; the counts are checked where they change
		for (int id : new int[] { R.id.home_btn_task, R.id.home_btn_map, R.id.home_btn_plannnig, R.id.home_btn_chat,
				R.id.home_btn_helps, R.id.home_btn_schedules, R.id.home_btn_visits, R.id.home_btn_profile,
				R.id.home_btn_destinations })
			assertTrue(home.findViewById(id).isShown());
		home.findViewById(R.id.home_btn_slas).performClick();
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("/SLA/m?imei=" + TestXEKELEAplication.IMEI));
		home.findViewById(R.id.home_btn_performance).performClick();
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("/report/m?imei=" + TestXEKELEAplication.IMEI));
		home.findViewById(R.id.home_btn_surveys).performClick();
		// Everything from &latitude on is cut, so only the fixed part of the survey URL is
		// compared.
		assertEquals("http://www.tracker.example:6401/NVG/?ID=0&IMEI=" + TestXEKELEAplication.IMEI,
				shadowOf(home).getNextStartedActivity().getDataString().replaceAll("&latitude.*", ""));

		View bar = home.findViewById(R.id.bottom_bar);
		// Each MENU press flips the bottom bar, which starts hidden: visible, hidden, visible.
		for (int visibility : new int[] { View.VISIBLE, View.INVISIBLE, View.VISIBLE }) {
			home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			assertEquals(visibility, bar.getVisibility());
		}
		home.findViewById(R.id.menu_btn_setting).performClick();
		// The settings button hides the bar as it opens the preferences screen.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(LOCPrefenrencesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedLicenceShowsOnlyTheLicenceFreeButtons() {
		// With licence id 0, only schedules, surveys and profile stay on show.
		new ProfileMannager(app).saveProfile(technician(0));
		HomeActivity home = home();
		for (int id : new int[] { R.id.home_btn_task, R.id.home_btn_map, R.id.home_btn_chat, R.id.home_btn_visits, R.id.home_btn_destinations })
			assertFalse(home.findViewById(id).isShown());
		for (int id : new int[] { R.id.home_btn_schedules, R.id.home_btn_surveys, R.id.home_btn_profile })
			assertTrue(home.findViewById(id).isShown());
	}

	// ------------------------------------------------------------------ settings

	@Test
	public void settingsAreKeptAndActedOn() throws Exception {
		new ProfileMannager(app).saveProfile(technician(1));
		HomeActivity home = home();
		home.findViewById(R.id.iconAction).performClick();
		LOCPrefenrencesActivity settings = Robolectric.buildActivity(LOCPrefenrencesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();

		((ListPreference) settings.findPreference(app.getString(R.string.get_location_interval_key))).setValue("15");
		((ListPreference) settings.findPreference(app.getString(R.string.download_task_interval_key))).setValue("30");
		// Setting an interval list reschedules its alarm at once, in minutes. For example, 15
		// gives 15 * 60000 = 900000 ms.
		assertEquals(15 * 60000L, interval(LocationPoller.class));
		assertEquals(30 * 60000L, interval(downloadTaskPoller.class));
		EditTextPreference server = (EditTextPreference) settings.findPreference(app.getString(R.string.xekele_server_key));
		String standIn = server.getText();
		server.setText("http://localhost:1/api/index");
		// The server preference changes the static server at once. The old text is put back so the
		// requests later in this test still reach their server.
		assertEquals("http://localhost:1/api/index", XEKELEAplication.server);
		server.setText(standIn);

		EditTextPreference size = (EditTextPreference) settings.findPreference(app.getString(R.string.upload_photos_key));
		size.getEditText().setText("0");
		// A lone 0 is refused by the size field's filter, which leaves the field empty.
		assertEquals("", size.getEditText().getText().toString());
		// digits typed before the others, or over some of them, are checked where they land
		size.getEditText().setText("5");
		size.getEditText().getText().insert(0, "0");
		assertEquals("5", size.getEditText().getText().toString());
		size.getEditText().getText().insert(0, "1");
		size.getEditText().getText().replace(0, 1, "0");
		// Inserting 0 before 5 would give 05 and is refused. Inserting 1 gives 15, and replacing
		// that 1 with 0 would give 05, so 15 stays.
		assertEquals("15", size.getEditText().getText().toString());
		size.setText("");
		// An empty size falls back to 800.
		assertEquals(800, app.getUploadImageSize());
		EditText quality = ((EditTextPreference) settings.findPreference(app.getString(R.string.upload_photos_quality_key))).getEditText();
		quality.setText("10");
		quality.append("1");
		assertEquals("10", quality.getText().toString());
		quality.setText("00");
		quality.getText().insert(0, "9");
		assertEquals("00", quality.getText().toString());
		quality.setText("99");
		quality.getText().replace(0, 2, "5");
		// Appending 1 to 10 and putting 9 before 00 are both refused. Replacing the whole of 99
		// with 5 is accepted.
		assertEquals("5", quality.getText().toString());

		settings.findViewById(R.id.btn_synchronize_contacts).performClick();
		waitForProgress();
		settings.findViewById(R.id.btn_synchronize_contacts).performClick();
		waitForProgress();
		assertEquals(2, ContactManager.getInstance().getAllContacts().size());
		// pressed twice, the server's two contacts are stored once
		assertEquals(2, DatabaseUtils.queryNumEntries(new XEKELEDataBaseHelper(app).getReadableDatabase(), "peers"));
		settings.findViewById(R.id.btn_validate_licence).performClick();
		waitForProgress();
		// Licence validation stores licence id 0 for this technician.
		assertEquals(0, new ProfileMannager(app).getProfile().getLicenceId());

		LOCPrefenrencesActivity again = Robolectric.buildActivity(LOCPrefenrencesActivity.class).setup().get();
		// A new settings screen reads 15 back, so the choice was stored and not just held by the
		// first screen.
		assertEquals("15", ((ListPreference) again.findPreference(app.getString(R.string.get_location_interval_key))).getValue());
	}

	// ------------------------------------------------------------------ helpers

	/** The repeat interval of the alarm that wakes the given receiver, -1 when none is set. */
	private long interval(Class<?> receiver) {
		// Scans every scheduled alarm and returns the interval of the first one whose
		// PendingIntent names the receiver class.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a.getIntervalMs();
		return -1;
	}

	/**
	 * Builds the same technician every time. Only the licence id varies, and it decides which home
	 * buttons show.
	 */
	private static Tecnico technician(int licence) {
		Tecnico t = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		t.setLicenceId(licence);
		return t;
	}

	private Activity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry must be the splash, so every test starts where a user
		// does.
		assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
	}

	/** The splash from the launcher, after its delay: the screen it starts. */
	private Intent leaveSplash() {
		return leave(launch());
	}

	private static Intent leave(Activity splash) {
		// Moves the paused main looper's clock 2000 ms ahead, which runs every post delayed by up
		// to that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return shadowOf(splash).getNextStartedActivity();
	}

	private HomeActivity home() {
		// A company code is needed, or the splash would go to the legal notice instead of home.
		app.saveCompanyCode("XK100");
		return Robolectric.buildActivity(HomeActivity.class, leaveSplash()).setup().get();
	}

	/** Runs the main looper while a progress dialog waits for a background task. */
	private static void waitForProgress() throws InterruptedException {
		// The first idle covers tasks that are already done. After that, up to 500 rounds of 20 ms
		// (10 s in all) are tried. The loop stops once the latest dialog is no longer a showing
		// ProgressDialog, and if it never does, the method returns without failing.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Accepts (or not) the terms, enters the code, presses Accept and waits for the answer. */
	private static AvisoLegalActivity submit(Intent fromSplash, boolean accepted, String code) throws Exception {
		// A null intent builds the notice on its own, without the splash.
		AvisoLegalActivity notice = Robolectric.buildActivity(AvisoLegalActivity.class, fromSplash).setup().get();
		((CheckBox) notice.findViewById(R.id.chbox_terms_conditions)).setChecked(accepted);
		((EditText) notice.findViewById(R.id.edt_company_code)).setText(code);
		notice.findViewById(R.id.btn_accept).performClick();
		waitForProgress();
		return notice;
	}

	private static String message(Dialog d) {
		// String.valueOf gives "null" for a missing text instead of throwing.
		return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}
}
