/*
 * Checks the contact screens reached from Home: the call, e-mail and SMS buttons of
 * ContactsListActivity over the checked rows, SendSMSActivity's checks on the body,
 * ApoyosActivity's peers map and MyMapActivity's tasks map. Each test starts from
 * homeWithContacts, which saves a licence-1 profile, loads the contacts, builds Home and then
 * downloads the contacts and their positions. Sent messages are read back from the SmsManager
 * shadow, and started activities from the activity shadow.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.ui.widget.MultiSelectionListView;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Contacts, SMS, the helps map and the tasks map, each reached from Home's button with a licence-1
 * profile (stored here, as the licence check never grants it) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/**
	 * Phone numbers of the two downloaded contacts, in the order the list shows them.
	 */
	private static final String LUIS = "5534567890", MARIA = "5523456789";
	private XEKELEAplication app;
	private HomeActivity home;

	/**
	 * Order matters here: the profile is saved before the contacts are loaded for it, and Home
	 * exists before the contacts synchronization that takes Home as its context.
	 */
	@Before
	public void homeWithContacts() {
		app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		Tecnico tec = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		tec.setLicenceId(1);
		new ProfileMannager(app).saveProfile(tec);
		// as the splash does on its way to Home
		app.loadContacts(tec);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// the settings screen's contacts synchronization, then the contacts-location download
		new ProfileMannager(home).synchronizeContactsWidthServer(TestXEKELEAplication.IMEI);
		ContactManager.getInstance().updateContactsLocations(
				XEKELEWebService.getContactsLocations(TestXEKELEAplication.IMEI));
	}

	/**
	 * Idling after setup lets the screen finish the work it posted while starting.
	 */
	private <T extends Activity> T open(int button, Class<T> screen) {
		home.findViewById(button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Presses the button and expects its refusal toast.
	 */
	private static void click(Activity activity, int id, int messageId) {
		activity.findViewById(id).performClick();
		assertEquals(activity.getString(messageId), ShadowToast.getTextOfLatestToast());
	}

	private static Intent started(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Builds the SMS screen from the given intent, types the body and presses send, then returns
	 * the screen for its checks.
	 */
	private static SendSMSActivity sms(Intent intent, String body) {
		// the shadow keeps the last message of earlier tests
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		SendSMSActivity sms = Robolectric.buildActivity(SendSMSActivity.class, intent).setup().get();
		((EditText) sms.findViewById(R.id.smsbodyEdt)).setText(body);
		sms.findViewById(R.id.btn_send_sms).performClick();
		return sms;
	}

	/**
	 * A down and an up at the same point 50 ms apart, which makes a tap rather than a drag.
	 */
	private static void tap(View map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void contactsListTextsTheCheckedContacts() {
		ContactsListActivity activity = open(R.id.home_btn_chat, ContactsListActivity.class);
		MultiSelectionListView list = (MultiSelectionListView) activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(LUIS, ((Contact) list.getAdapter().getItem(0)).getPhoneNumber());
		// The first row shows its contact as connected.
		assertEquals(activity.getString(R.string.connected),
				((TextView) list.getChildAt(0).findViewById(R.id.lbl_contact_state)).getText().toString());
		click(activity, R.id.btn_send_sms, R.string.error_msg_no_contact_selected);

		// With both rows checked, call and e-mail refuse, because each takes one contact only.
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		click(activity, R.id.btn_call, R.string.error_msg_multiple_phonecalls);
		click(activity, R.id.btn_send_email, R.string.error_msg_multiple_emails);

		// SMS takes both numbers in row order, and starting it clears the checks.
		Intent intent = started(activity, R.id.btn_send_sms);
		assertEquals(Arrays.asList(LUIS, MARIA), intent.getStringArrayListExtra("SMS_ADDRESS_LIST"));
		assertTrue(list.getAllSelectedItems().isEmpty());

		SendSMSActivity sms = sms(intent, "Llego en 10 minutos");
		// The address field joins the numbers with a comma and a space. The shadow records only
		// the latest send, which went to the second number.
		assertEquals(LUIS + ", " + MARIA, ((EditText) sms.findViewById(R.id.addressEdt)).getText().toString());
		ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(MARIA, last.getDestinationAddress());
		assertEquals("Llego en 10 minutos", last.getText());
		assertEquals(sms.getString(R.string.sms_send_succesful), ShadowToast.getTextOfLatestToast());
		assertTrue(sms.isFinishing());
	}

	@Test
	public void contactsListCallsOrEmailsOneContact() {
		ContactsListActivity activity = open(R.id.home_btn_chat, ContactsListActivity.class);
		MultiSelectionListView list = (MultiSelectionListView) activity.getListView();
		click(activity, R.id.btn_call, R.string.error_msg_no_contact_selected);

		// Row 1 is checked, then row 0 is turned on and off again, so only the second contact is
		// left and the call goes to its number.
		list.getChildAt(1).performClick();
		list.getChildAt(0).performClick();
		list.getChildAt(0).performClick();
		assertEquals("tel:" + MARIA, started(activity, R.id.btn_call).getDataString());

		// The call cleared the checks, so one more click on row 0 leaves only the first contact,
		// whose address is in the intent the chooser wraps.
		list.getChildAt(0).performClick();
		Intent email = started(activity, R.id.btn_send_email).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "lruiz@xekele.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void emptyOrTooLongSmsIsRefused() {
		// The SMS screen is built directly with a single address.
		Intent intent = new Intent(app, SendSMSActivity.class);
		intent.putStringArrayListExtra("SMS_ADDRESS_LIST", new java.util.ArrayList<String>(Arrays.asList(MARIA)));

		// A body of spaces counts as empty, and 161 characters is too long. Neither sends
		// anything, and the screen stays open.
		SendSMSActivity sms = sms(intent, "  ");
		assertEquals(sms.getString(R.string.error_sms_empty), ShadowToast.getTextOfLatestToast());
		char[] longText = new char[161];
		Arrays.fill(longText, 'a');
		((EditText) sms.findViewById(R.id.smsbodyEdt)).setText(new String(longText));
		sms.findViewById(R.id.btn_send_sms).performClick();
		assertEquals(sms.getString(R.string.sms_too_long), ShadowToast.getTextOfLatestToast());

		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertFalse(sms.isFinishing());
	}

	/**
	 * The peers with a position get markers (Maria at the latest of her two); with my location on
	 * Maria's, a tap on her marker selects her, then Call, E-mail and SMS reach her.
	 */
	@Test
	public void helpsMapTappedPeerIsCalledEmailedAndTexted() {
		ApoyosActivity activity = open(R.id.home_btn_helps, ApoyosActivity.class);
		// With no peer selected, Call is refused.
		click(activity, R.id.btn_call, R.string.error_msg_no_contact_selected);

		// The stored position is the latest of the peer's two downloaded positions.
		ContactLocation maria = ContactManager.getInstance().getContactLocation(MARIA);
		assertEquals(19.4284, maria.getLatitude(), 1e-9);
		// Both clocks are set so the location is complete and current when the shadow delivers it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(maria.getLatitude());
		fix.setLongitude(maria.getLongitude());
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// markers hang above their point
		View map = activity.getSupportFragmentManager().findFragmentById(R.id.myMapView).getView();
		// The tap aims at the map's centre, where the test expects the peer's marker under my
		// location, but 10 dp higher. At density 1.5 that is 15 px above the centre.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 10 * activity.getResources().getDisplayMetrics().density);

		// After the tap, Call, E-mail and SMS all go to the selected peer.
		assertEquals("tel:" + MARIA, started(activity, R.id.btn_call).getDataString());
		Intent email = started(activity, R.id.btn_send_email).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "mgarcia@xekele.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent text = started(activity, R.id.btn_send_sms);
		assertEquals(Arrays.asList(MARIA), text.getStringArrayListExtra("SMS_ADDRESS_LIST"));
		sms(text, "Voy para alla");
		assertEquals(MARIA, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	/**
	 * The downloaded tasks are drawn by priority with my position; a tap on a marker opens the
	 * tasks under it in the list, and after the map is moved away the centre button brings the
	 * markers back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tasksMapDrawsByPriorityAndOpensTappedTasks() {
		// The downloaded tasks are saved on the device before the map is opened.
		TaskMannager tm = new TaskMannager(app);
		for (Task task : tm.downloadTasks(TestXEKELEAplication.IMEI))
			tm.saveTask(task);
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(19.44);
		me.setLongitude(-99.15);
		ContactManager.getInstance().updateMyContactLocation(me);

		MyMapActivity activity = open(R.id.home_btn_map, MyMapActivity.class);
		MapView map = (MapView) activity.findViewById(R.id.myMapView);
		// Drawing the map into a bitmap gives real pixels only under the NATIVE graphics mode set
		// on this test.
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		// GeoPoint takes microdegrees, so 19.44 becomes 19440000 and -99.15 becomes -99150000.
		Point mine = map.getProjection().toPixels(new GeoPoint(19440000, -99150000), null);
		// Each marker is checked by comparing one map pixel with the top-left pixel of its
		// drawable.
		assertEquals(color(activity, R.drawable.marker_my_location), shot.getPixel(mine.x, mine.y));
		// task 102 (priority 2) alone at D-002
		Point p102 = position(map, tm.getTask(102));
		// The pixel checked sits two pixels above the point, inside the marker that hangs there.
		assertEquals(color(activity, R.drawable.marker_priority_medium), shot.getPixel(p102.x, p102.y - 2));

		// A tap in the corner hits no marker and opens nothing.
		tap(map, 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Moving the centre away and pressing the centre button must bring the markers back, or
		// the tap below would miss.
		map.getController().setCenter(new GeoPoint(0, 0));
		activity.findViewById(R.id.btn_center_map).performClick();

		Point p101 = position(map, tm.getTask(101));
		tap(map, p101.x, p101.y - 2);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(TasksActivity.class.getName(), opened.getComponent().getClassName());
		// tasks 101 and 103 are both at destination D-001, so their markers overlap
		assertArrayEquals(new int[] { 101, 103 }, opened.getIntArrayExtra("tasks_ids"));
	}

	/**
	 * Degrees are multiplied by 1e6 and truncated by the int cast, as GeoPoint wants: 19.44 gives
	 * 19440000.
	 */
	private static Point position(MapView map, Task task) {
		return map.getProjection().toPixels(
				new GeoPoint((int) (task.getLatitude() * 1e6), (int) (task.getLongitude() * 1e6)), null);
	}

	/**
	 * The reference colour of a marker is the top-left pixel of its decoded drawable.
	 */
	private static int color(Activity activity, int drawable) {
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
	}
}
