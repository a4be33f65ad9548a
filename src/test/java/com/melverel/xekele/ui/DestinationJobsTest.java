/*
 * Checks the destination screens against the web service that XEKELEWebService reaches, reading
 * results back through its search and photo calls. The map, search and address form are driven by
 * intents that one screen starts and the next is built from. The photo screens share the static
 * Images.PHOTOS list, which tests reset, and the offline queue in UnSynchronizedImagesMannager.
 * Requests run on real threads, so settle and answered idle the main looper until a result or
 * answer dialog appears. Tests holding AsyncTask work with overrideExecutor run it after the
 * screen is turned or destroyed.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse.Photo;
import com.melverel.xekele.services.SyncronizeImagesService;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The destination jobs from Home's destinations button (licence-1 profile stored here, as the
 * licence check never grants it) against the stand-in server; the photo screens also as the grid
 * opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DestinationJobsTest {

	private XEKELEAplication app;

	/**
	 * Saves XK100 as the company code, which the searches below pass, and saves a licence-1
	 * profile.
	 */
	@Before
	public void licenceOneProfile() {
		app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		app.saveCompanyCode("XK100");
		Tecnico tec = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		tec.setLicenceId(1);
		new ProfileMannager(app).saveProfile(tec);
	}

	/**
	 * Presses the button and returns the intent it started, or null if it started none.
	 */
	private static Intent started(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * visible() attaches the screen to a window, so its views are laid out with real sizes.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	/**
	 * Reads the text from the dialog's own message view and fails unless it is the expected
	 * message.
	 */
	private static AlertDialog dialog(int messageId) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	/**
	 * Presses a button of the dialog with the expected message and lets the main looper handle the
	 * outcome.
	 */
	private static void press(int messageId, int button) {
		dialog(messageId).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Base64 text that photoFile decodes and writes as the photo's bytes. The tests use that file
	 * as a valid image.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mNwWeWCFTEMLQkA5HtMgbpC+eUAAAAASUVORK5CYII=";

	/** A photo file on the device, as the picker leaves it. */
	private static String photoFile(Context ctx) throws Exception {
		// Each call makes a new file in the cache directory, so several photos never share a path.
		File file = File.createTempFile("photo", ".png", ctx.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Base64.getDecoder().decode(PNG));
		}
		return file.getPath();
	}

	/** A file the picker offers that is no image. */
	private static String noImageFile(Context ctx) throws Exception {
		// The name ends in .png but the bytes are text, so only the content shows it is no image.
		File file = File.createTempFile("notes", ".png", ctx.getCacheDir());
		Files.write(file.toPath(), "notes".getBytes());
		return file.getPath();
	}

	/** The button starts the picker, which answers with the file. */
	private static void pick(Activity activity, int button, String file) {
		activity.findViewById(button).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		// The picker's answer carries a file: Uri for the path and is delivered as the activity
		// result.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
	}

	/** Background work runs on real threads: idles the main looper until done (at most 5 s). */
	private static void settle(BooleanSupplier done) throws InterruptedException {
		// This only stops polling after 200 rounds of 25 ms and asserts nothing, so callers check
		// the outcome themselves.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both choices are connected networks: false gives a mobile network, not an offline
		// device.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void mapTakesMyLocationSearchesAndOpensTheDestination() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home's destinations button opens DestinationActivity2, which is built visible from that
		// intent.
		DestinationActivity2 map = open(DestinationActivity2.class, started(home, R.id.home_btn_destinations));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(19.4326);
		fix.setLongitude(-99.1332);
		// The simulated location is where the new destination below is placed.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// "new destination" at my location; its photos first need the destination created
		Destination created = started(map, R.id.btn_edit).getParcelableExtra("destination");
		assertEquals(19.4326, created.latitude, 1e-9);
		assertNull(created.id);
		map.findViewById(R.id.btn_galery).performClick();
		press(R.string.must_create_destination, DialogInterface.BUTTON_POSITIVE);
		Intent form = shadowOf(map).getNextStartedActivity();
		assertEquals(DestinationAddressActivity.class.getName(), form.getComponent().getClassName());

		// Done on the search field starts the search screen with the typed pattern.
		map.findViewById(R.id.btn_search).performClick();
		EditText pattern = (EditText) map.findViewById(R.id.edt_search);
		pattern.setText("reforma");
		pattern.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent searchIntent = shadowOf(map).getNextStartedActivity();
		final DestinationsSearchActivity search = open(DestinationsSearchActivity.class, searchIntent);
		// The list adapter is set only once the background search has answered.
		settle(() -> search.getListAdapter() != null);
		search.getListView().performItemClick(null, 0, 0);
		// The search screen's result is handed back to the map as its activity result, the way the
		// platform would deliver it.
		shadowOf(map).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

		// With a destination picked, the new-destination button is hidden and the gallery opens
		// the picked one, id 2.
		assertEquals(View.GONE, map.findViewById(R.id.btn_edit).getVisibility());
		Destination shown = started(map, R.id.btn_galery).getParcelableExtra("destination");
		assertEquals("2", shown.id);
		// the destination button opens the picked destination placed at my location
		DestinationDetailActivity detail = open(DestinationDetailActivity.class, started(map, R.id.btn_destiny));
		assertEquals("Código: D-002", text(detail, R.id.lbl_destiny));
		assertEquals("Paseo de la Reforma 222, Juarez", text(detail, R.id.lbl_address));
		assertEquals("19.4326", text(detail, R.id.lbl_latitude));
		// The detail screen passes the same destination to the form and opens the photo grid.
		assertEquals("2", ((Destination) started(detail, R.id.btn_create_destination).getParcelableExtra("destination")).id);
		assertEquals(ImageGridActivity.class.getName(), started(detail, R.id.btn_add_photo).getComponent().getClassName());
	}

	@Test
	public void searchWithoutMatchSaysSo() throws Exception {
		final DestinationsSearchActivity search = open(DestinationsSearchActivity.class,
				new Intent(app, DestinationsSearchActivity.class).putExtra("pattern", "zzz"));
		settle(() -> search.getListAdapter() != null);
		// With no match the list is empty, and its empty view shows the hint with the pattern
		// filled in.
		assertEquals(0, search.getListAdapter().getCount());
		assertEquals(String.format(search.getString(R.string.search_destinations_hint), "zzz"),
				((TextView) search.getListView().getEmptyView()).getText().toString());
	}

	/**
	 * Builds the address form for the destination and waits until either the geocoded form is
	 * shown or a toast says no address was found.
	 */
	private static DestinationAddressActivity form(Destination destination) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationAddressActivity.class)
				.putExtra("destination", destination);
		final DestinationAddressActivity form = Robolectric.buildActivity(DestinationAddressActivity.class, intent).setup().get();
		settle(() -> form.findViewById(R.id.root).getVisibility() == View.VISIBLE || ShadowToast.getLatestToast() != null);
		return form;
	}

	/**
	 * Presses the form's confirm button and waits for the answer to the request it sends.
	 */
	private static void submit(Activity form) throws Exception {
		form.findViewById(R.id.btn_confirm_destination).performClick();
		answered(null);
	}

	/** Waits for the answer dialog that follows the progress dialog of the screen's request. */
	private static void answered(final Dialog before) throws Exception {
		// ProgressDialog is itself an AlertDialog, so it is excluded here. Passing the dialog
		// shown before the request keeps an earlier answer from counting.
		settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	@Test
	public void newDestinationIsGeocodedCreatedAndGetsPhotos() throws Exception {
		Destination destination = new Destination();
		destination.latitude = 19.4326;
		destination.longitude = -99.1332;
		DestinationAddressActivity form = form(destination);
		// The form is filled by geocoding the coordinates, with the postal code split out. A
		// destination without an id is offered for creation.
		assertEquals("Plaza de la Constitucion S/N, Centro, 06000 Ciudad de Mexico, CDMX, Mexico", text(form, R.id.edt_address));
		assertEquals("06000", text(form, R.id.edt_postal_code));
		assertEquals(form.getString(R.string.create_destination), text(form, R.id.btn_confirm_destination));

		// code and name are required
		form.findViewById(R.id.btn_confirm_destination).performClick();
		assertEquals(form.getString(R.string.my_profile_all_data_needed_message), ShadowToast.getTextOfLatestToast());
		// it names no field that this form lacks
		assertFalse(ShadowToast.getTextOfLatestToast().matches(".*(teléfono|correo).*"));

		((EditText) form.findViewById(R.id.edt_id)).setText("D-100");
		((EditText) form.findViewById(R.id.edt_description)).setText("Catedral");
		submit(form);
		// Negative on the created notice opens the photo grid for the new destination, id 3, and
		// closes the form.
		press(R.string.destination_created_message, DialogInterface.BUTTON_NEGATIVE);

		Intent grid = shadowOf(form).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals("3", ((Destination) grid.getParcelableExtra("destination")).id);
		assertTrue(form.isFinishing());
		// The server now finds the new destination by name, with the city taken from the
		// geocoding.
		Destination stored = XEKELEWebService.searchDestinations("Catedral", "XK100").results.get(0);
		assertEquals("3", stored.id);
		assertEquals("Ciudad de Mexico", stored.city);
	}

	@Test
	public void knownDestinationIsUpdatedAndAMissingOneFails() throws Exception {
		Destination d001 = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		DestinationAddressActivity form = form(d001);
		// With an id, the button offers an update instead of a creation.
		assertEquals(form.getString(R.string.update_destination), text(form, R.id.btn_confirm_destination));
		((EditText) form.findViewById(R.id.edt_description)).setText("Bodega Norte");
		submit(form);
		// Positive on the updated notice returns to Home with only FLAG_ACTIVITY_CLEAR_TOP set.
		press(R.string.destination_updated_message, DialogInterface.BUTTON_POSITIVE);

		Intent home = shadowOf(form).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		assertEquals("Bodega Norte", XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0).name);

		// An id the server lacks makes the update fail. The dialog shown before the press is
		// passed so that only a new answer counts.
		d001.id = "99";
		form = form(d001);
		Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.btn_confirm_destination).performClick();
		answered(before);
		dialog(R.string.destination_send_error_message);
	}

	@Test
	public void placeTheGeocoderDoesNotKnowHasNoAddress() throws Exception {
		DestinationAddressActivity form = form(new Destination());
		// An empty Destination gets no address: a toast appears, and the form stays invisible.
		assertEquals(form.getString(R.string.no_address_found), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.root).getVisibility());
	}

	/** Adds the photo in the file through AddImageActivity as the grid opens it; returns the screen. */
	private static AddImageActivity addPhoto(Intent intent, String file) {
		// The image view opens a chooser, whose answer is the file, and then Add sends it.
		AddImageActivity add = open(AddImageActivity.class, intent);
		add.findViewById(R.id.imageView).performClick();
		Intent picker = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
		add.findViewById(R.id.btnAdd).performClick();
		return add;
	}

	@Test
	public void photoIsUploadedOnWifiAndQueuedOtherwise() throws Exception {
		Destination destination = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		// a photo queued for another destination is not shown
		UnSynchronizedImagesMannager.getInstance().addImage(app, "2", photoFile(app));
		// Images.PHOTOS is static, so this test starts it empty.
		Images.PHOTOS = new ArrayList<Photo>();
		ActivityController<ImageGridActivity> screen = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("destination", destination)).setup();
		ImageGridActivity grid = screen.get();
		// Only one photo is shown: the one already on the server for destination 1, not the one
		// queued for 2.
		settle(() -> Images.PHOTOS.size() == 1);
		Intent intent = started(grid, R.id.btn_add_photo);

		// without a picked image nothing is sent
		AddImageActivity add = open(AddImageActivity.class, intent);
		add.findViewById(R.id.btnAdd).performClick();
		assertEquals(add.getString(R.string.must_pick_image), ShadowToast.getTextOfLatestToast());

		// On wifi the photo is uploaded, and the server then has two.
		wifi(true);
		add = addPhoto(intent, photoFile(app));
		answered(null);
		press(R.string.photo_send_message, DialogInterface.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		assertEquals(2, XEKELEWebService.getDestinationsPhotos("1").result.size());

		// On the mobile network the screen closes at once and the photo joins the queue, which now
		// holds two with the one for destination 2.
		wifi(false);
		assertTrue(addPhoto(intent, photoFile(app)).isFinishing());
		assertEquals(2, UnSynchronizedImagesMannager.getInstance().getAll(app).size());
		// After pausing and resuming, the grid shows three: the two server photos plus the queued
		// one for destination 1, the last of them not synced.
		screen.pause().resume();
		GridView photos = (GridView) grid.findViewById(R.id.gridView);
		assertEquals(3, photos.getAdapter().getCount());
		assertTrue(Images.PHOTOS.get(1).isSync);
		assertFalse(Images.PHOTOS.get(2).isSync);
		// Clicking position 2 opens the detail screen on that index of Images.PHOTOS.
		photos.performItemClick(null, 2, 2);
		Intent detail = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra(ImageDetailActivity.EXTRA_IMAGE, -1));

		// the server refuses a photo of a destination it doesn't have
		wifi(true);
		destination.id = "99";
		Dialog before = ShadowDialog.getLatestDialog();
		add = addPhoto(new Intent(app, AddImageActivity.class).putExtra("destination", destination), photoFile(app));
		answered(before);
		press(R.string.photo_send_error_message, DialogInterface.BUTTON_POSITIVE);
		// The refused photo leaves the add screen open for another try.
		assertFalse(add.isFinishing());
	}

	@Test
	public void queuedPhotosAreSentOnWifiAndHomeCountFollows() throws Exception {
		Images.PHOTOS = new ArrayList<Photo>();
		UnSynchronizedImagesMannager.getInstance().addImage(app, "1", photoFile(app));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Button destinations = (Button) home.findViewById(R.id.home_btn_destinations);
		// The Destinations label carries the queued count, here 1.
		assertEquals(Html.fromHtml(home.getString(R.string.destinations__unsynchroniced, 1)).toString(), destinations.getText().toString());

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Pops started services until it reaches the image synchronization one, so the broadcast
		// must have started it.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(SyncronizeImagesService.class.getName()));
		// on the mobile network the photo waits
		Robolectric.buildIntentService(SyncronizeImagesService.class, service).create().handleIntent();
		assertEquals(1, UnSynchronizedImagesMannager.getInstance().getAll(app).size());
		// The same intent runs the service again once wifi is on.
		wifi(true);
		Robolectric.buildIntentService(SyncronizeImagesService.class, service).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(UnSynchronizedImagesMannager.getInstance().getAll(app).isEmpty());
		assertEquals(2, XEKELEWebService.getDestinationsPhotos("1").result.size());
		// With the queue empty, the label drops its count.
		assertEquals(home.getString(R.string.destinations), destinations.getText().toString());
	}

	@Test
	public void queuedPhotoIsUploadedOnRequest() throws Exception {
		UnSynchronizedImagesMannager.getInstance().addImage(app, "1", photoFile(app));
		Destination destination = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		Images.PHOTOS = new ArrayList<Photo>();
		ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("destination", destination)).setup().get();
		// Two entries: the server's photo first, then the queued one.
		settle(() -> Images.PHOTOS.size() == 2);
		GridView grid = (GridView) activity.findViewById(R.id.gridView);

		// A long press on a synced photo offers nothing; on the queued one it offers the upload.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting uploads the queued photo in the background, and this waits for its entry to
		// turn synced.
		settle(() -> Images.PHOTOS.get(1).isSync);

		assertTrue(Images.PHOTOS.get(1).isSync);
		assertTrue(UnSynchronizedImagesMannager.getInstance().getAll(app).isEmpty());
		assertEquals(2, XEKELEWebService.getDestinationsPhotos("1").result.size());
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment that carried the upload is removed once the upload is done.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(SynchronizeImageFragment.TAG));
	}

	@Test
	public void queuedPhotoUploadGoesOnWhenTheScreenIsLeft() throws Exception {
		UnSynchronizedImagesMannager.getInstance().addImage(app, "1", photoFile(app));
		Destination destination = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		Images.PHOTOS = new ArrayList<Photo>();
		ActivityController<ImageGridActivity> screen = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("destination", destination)).setup();
		settle(() -> Images.PHOTOS.size() == 2);
		List<Runnable> upload = new ArrayList<Runnable>();
		// The upload is held so that the screen can be destroyed before it runs.
		ShadowPausedAsyncTask.overrideExecutor(upload::add);
		GridView grid = (GridView) screen.get().findViewById(R.id.gridView);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		screen.pause().stop().destroy();
		// Run after the destroy, the upload still marks the shared entry synced, empties the queue
		// and reaches the server.
		upload.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Images.PHOTOS.get(1).isSync);
		assertTrue(UnSynchronizedImagesMannager.getInstance().getAll(app).isEmpty());
		assertEquals(2, XEKELEWebService.getDestinationsPhotos("1").result.size());
	}

	/** DestinationPhotoCaptureActivity for the destination, with a photo picked and sent. */
	private static ActivityController<DestinationPhotoCaptureActivity> sendCaptured(Destination destination) throws Exception {
		// Builds the capture screen for the destination, picks a fresh photo and presses send,
		// then returns the controller so the caller can turn the screen.
		ActivityController<DestinationPhotoCaptureActivity> screen = Robolectric.buildActivity(DestinationPhotoCaptureActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DestinationPhotoCaptureActivity.class).putExtra("destination", destination))
				.setup().visible();
		pick(screen.get(), R.id.btn_capture_destination_photo, photoFile(screen.get()));
		screen.get().findViewById(R.id.btn_send_destination_photo).performClick();
		return screen;
	}

	@Test
	public void capturedPhotoAnswerShowsOnTheTurnedScreen() throws Exception {
		Destination destination = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		List<Runnable> upload = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(upload::add);
		// the screen turns while the photo is sent
		ActivityController<DestinationPhotoCaptureActivity> screen = sendCaptured(destination);
		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		upload.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// The answer dialog belongs to the recreated screen, not the destroyed one.
		assertSame(screen.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		dialog(R.string.photo_send_message);
	}

	@Test
	public void galleryTurnedWhileUploadingShowsTheNewPhoto() throws Exception {
		Destination destination = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		ActivityController<DestinationPhotosGalleryActivity> screen = Robolectric.buildActivity(DestinationPhotosGalleryActivity.class,
				new Intent(app, DestinationPhotosGalleryActivity.class).putExtra("destination", destination)).setup().visible();
		// The gallery is shown only once its photos have loaded, and this waits for that before
		// picking.
		settle(() -> screen.get().findViewById(R.id.root).getVisibility() == View.VISIBLE);
		List<Runnable> requests = new ArrayList<Runnable>();
		// From here on, requests are held: first the upload, then the reload of the turned screen.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		pick(screen.get(), R.id.btn_add_photo, photoFile(app));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		// A reload of the turned screen would answer before the slower upload.
		Collections.reverse(requests);
		requests.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		// Two photos: the one the server had plus the uploaded one.
		assertEquals(2, ((GridView) screen.get().findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void fileThatIsNoImageIsNeitherKeptNorSent() throws Exception {
		Destination destination = XEKELEWebService.searchDestinations("D-001", "XK100").results.get(0);
		// the capture screen drops the photo picked before it
		DestinationPhotoCaptureActivity capture = open(DestinationPhotoCaptureActivity.class,
				new Intent(app, DestinationPhotoCaptureActivity.class).putExtra("destination", destination));
		// The second pick, a non-image, must replace this first one.
		pick(capture, R.id.btn_capture_destination_photo, photoFile(app));
		pick(capture, R.id.btn_capture_destination_photo, noImageFile(app));
		// After the non-image pick the send button is hidden, so no photo is kept.
		assertEquals(View.GONE, capture.findViewById(R.id.btn_send_destination_photo).getVisibility());

		AddImageActivity add = open(AddImageActivity.class, new Intent(app, AddImageActivity.class).putExtra("destination", destination));
		// Add after a non-image pick refuses as if nothing had been picked.
		pick(add, R.id.imageView, noImageFile(app));
		add.findViewById(R.id.btnAdd).performClick();
		assertEquals(add.getString(R.string.must_pick_image), ShadowToast.getTextOfLatestToast());

		// the gallery offers no upload of it
		final DestinationPhotosGalleryActivity gallery = open(DestinationPhotosGalleryActivity.class,
				new Intent(app, DestinationPhotosGalleryActivity.class).putExtra("destination", destination));
		settle(() -> gallery.findViewById(R.id.root).getVisibility() == View.VISIBLE);
		Dialog before = ShadowDialog.getLatestDialog();
		pick(gallery, R.id.btn_add_photo, noImageFile(app));
		// No confirmation dialog follows the non-image pick.
		assertEquals(before, ShadowDialog.getLatestDialog());

		// one queued before fails to upload
		UnSynchronizedImagesMannager.getInstance().addImage(app, "1", noImageFile(app));
		Images.PHOTOS = new ArrayList<Photo>();
		ImageGridActivity grid = open(ImageGridActivity.class, new Intent(app, ImageGridActivity.class).putExtra("destination", destination));
		// The server's photo and the queued non-image make two entries.
		settle(() -> Images.PHOTOS.size() == 2);
		GridView photos = (GridView) grid.findViewById(R.id.gridView);
		// The long press on the queued entry offers the upload, and button1 is that dialog's
		// positive button.
		photos.getOnItemLongClickListener().onItemLongClick(photos, null, 1, 1);
		before = ShadowDialog.getLatestDialog();
		before.findViewById(android.R.id.button1).performClick();
		answered(before);
		dialog(R.string.photo_send_error_message);
		// The error dialog shows, and the server still has its one photo.
		assertEquals(1, XEKELEWebService.getDestinationsPhotos("1").result.size());
	}

	/** ImageDetailActivity as the grid opens it, on the photos of Images.PHOTOS. */
	private static ImageDetailActivity openDetail(int position) {
		// EXTRA_IMAGE is the index into Images.PHOTOS.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
				.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
		return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().visible().get();
	}

	@Test
	public void swipedToQueuedPhotoIsDeletedOnTheDevice() throws Exception {
		// One server photo plus one queued photo give the pager two pages, with the queued one
		// second.
		Images.PHOTOS = XEKELEWebService.getDestinationsPhotos("1").result;
		Images.PHOTOS.add(UnSynchronizedImagesMannager.getInstance().addImage(app, "1", photoFile(app)));
		ImageDetailActivity activity = openDetail(0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		long t = SystemClock.uptimeMillis();
		// A swipe from 10 px inside the right edge to the left edge, in ten moves over 200 ms.
		// Idling 1 s lets the pager settle on index 1.
		int y = pager.getHeight() / 2, x = pager.getWidth() - 10;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 10f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());

		// Deleting the queued page removes it from the device queue and the shared list, which
		// leaves the synced photo and one page.
		activity.findViewById(R.id.btn_delete).performClick();

		assertEquals(1, Images.PHOTOS.size());
		assertTrue(Images.PHOTOS.get(0).isSync);
		assertTrue(UnSynchronizedImagesMannager.getInstance().getAll(app).isEmpty());
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void syncedPhotoIsShownAndDeletedOnTheServer() throws Exception {
		Images.PHOTOS = XEKELEWebService.getDestinationsPhotos("1").result;
		// Page 0 is the destination's one server photo.
		ImageDetailActivity activity = openDetail(0);
		// The page loads the photo from the photo host.
		final ImageView page = (ImageView) activity.findViewById(R.id.imageView);
		// The page shows a bitmap only after the photo has loaded on a background thread.
		settle(() -> page.getDrawable() instanceof BitmapDrawable);
		assertTrue(page.getDrawable() instanceof BitmapDrawable);

		activity.findViewById(R.id.btn_delete).performClick();
		// The server delete empties the list, and with no photo left the delete button is hidden.
		settle(() -> Images.PHOTOS.isEmpty());

		assertTrue(Images.PHOTOS.isEmpty());
		assertTrue(XEKELEWebService.getDestinationsPhotos("1").result.isEmpty());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void photoTheServerDoesNotDeleteIsKept() throws Exception {
		// A photo with an id the server does not have.
		Photo gone = new Photo();
		gone.id = "999";
		gone.path = "photos/999.png";
		Images.PHOTOS = new ArrayList<Photo>();
		Images.PHOTOS.add(gone);
		ImageDetailActivity activity = openDetail(0);

		activity.findViewById(R.id.btn_delete).performClick();
		// Waits until the progress dialog has given way to the answer.
		settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		dialog(R.string.removing_photo_error_message);
		// The refused delete keeps the photo in the list.
		assertEquals(1, Images.PHOTOS.size());
	}
}
