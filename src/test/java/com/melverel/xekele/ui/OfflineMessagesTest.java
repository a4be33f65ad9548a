/*
 * Checks the offline-messages screens reached from Home's bottom bar, using a real database and
 * Robolectric activity controllers. Messages are inserted straight into the offline_messages
 * table. The first test drives Home, then the groups list, then the details screen. Each new
 * screen is built from the intent its predecessor started, and the lifecycle calls are ordered by
 * hand to follow a real switch. Reading a sender's messages is expected to remove that sender's
 * group when the list resumes. The second test checks that the details screen still shows its
 * message after it is stopped and restarted.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.tecnicos.ProfileMannager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Offline messages from Home's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMessagesTest {

	/**
	 * PEER is expected among the synchronized contacts, because its group is titled NAME; STRANGER
	 * has no contact, so its group is titled with the bare number.
	 */
	private static final String PEER = "5523456789";
	private static final String STRANGER = "5550001111";
	private static final String NAME = "Maria Garcia Soto";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void messagesAreGroupedBySenderAndGoOnceRead() {
		// the contacts as the settings screen synchronizes them; the messages as they were stored
		new ProfileMannager(Robolectric.buildActivity(Activity.class).get())
				.synchronizeContactsWidthServer(TestXEKELEAplication.IMEI);
		// Rows are written before Home is built, so the groups screen finds them on its first
		// setup.
		SQLiteDatabase db = new XEKELEDataBaseHelper(app).getWritableDatabase();
		long now = System.currentTimeMillis();
		// Times 30, 20 and 10 seconds ago put PEER's two messages in the order the details list is
		// checked against: "Voy en camino" first, then "Ya llegue".
		store(db, STRANGER, "Llego tarde", now - 30000);
		store(db, PEER, "Voy en camino", now - 20000);
		store(db, PEER, "Ya llegue", now - 10000);
		db.close();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The bottom bar is opened with the menu key before its button is clicked.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		home.findViewById(R.id.menu_btn_workout).performClick();
		// Robolectric records the started intent without launching it, so a controller is built
		// from that intent.
		ActivityController<OfflineMessagesGroups> groups = Robolectric
				.buildActivity(OfflineMessagesGroups.class, shadowOf(home).getNextStartedActivity()).setup();
		ListView list = groups.get().getListView();
		// populateItems lays out the rows, so getChildAt returns views.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		// Row order is not asserted: peerRow is whichever row is titled NAME, and 1 - peerRow is
		// the other; if row 0 is the stranger, peerRow is 1 and the stranger is read at 0.
		int peerRow = text(list.getChildAt(0), R.id.lbl_convesation_title).equals(NAME) ? 0 : 1;
		// The count label uses "mensajes" even for a single message, as the next assertion shows.
		assertEquals("2 mensajes", text(list.getChildAt(peerRow), R.id.lbl_conversation_date));
		assertEquals(STRANGER, text(list.getChildAt(1 - peerRow), R.id.lbl_convesation_title));
		assertEquals("1 mensajes", text(list.getChildAt(1 - peerRow), R.id.lbl_conversation_date));

		// The order of pause, then setup of the new screen, then stop is the order Android uses
		// when one activity starts another.
		shadowOf(list).performItemClick(peerRow);
		Intent open = shadowOf(groups.get()).getNextStartedActivity();
		groups.pause();
		ActivityController<OfflineMessagesDetailsActivity> details = Robolectric
				.buildActivity(OfflineMessagesDetailsActivity.class, open).setup();
		groups.stop();
		OfflineMessagesDetailsActivity screen = details.get();
		assertEquals("Mensajes de " + NAME, text(screen.getWindow().getDecorView(), R.id.lbl_contacts_online));
		ListView messages = (ListView) screen.findViewById(R.id.messagesListView);
		shadowOf(messages).populateItems();
		assertEquals(2, messages.getCount());
		assertEquals("Voy en camino", text(messages.getChildAt(0), R.id.message_txt));
		assertEquals("Ya llegue", text(messages.getChildAt(1), R.id.message_txt));
		assertEquals(NAME, text(messages.getChildAt(1), R.id.sender_name));

		// Back: the details screen pauses, the list comes back, then the details screen goes
		screen.onBackPressed();
		// The same order in reverse: details pauses, groups restarts and resumes, then details
		// stops and is destroyed.
		details.pause();
		groups.restart().start().resume();
		details.stop().destroy();
		shadowOf(list).populateItems();
		// PEER's group has gone once its messages were read on resume, so the count drops from 2
		// to 1.
		assertEquals(1, list.getCount());
		assertEquals(STRANGER, text(list.getChildAt(0), R.id.lbl_convesation_title));

		// the last sender read: the empty text takes the list's place
		shadowOf(list).performItemClick(0);
		groups.pause();
		details = Robolectric.buildActivity(OfflineMessagesDetailsActivity.class,
				shadowOf(groups.get()).getNextStartedActivity()).setup();
		groups.stop();
		details.get().onBackPressed();
		details.pause();
		groups.restart().start().resume();
		details.stop().destroy();
		// With no unread sender left, the list is empty and the view with id empty is shown.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, groups.get().findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void messagesStayShownWhenTheUserComesBackToThem() {
		SQLiteDatabase db = new XEKELEDataBaseHelper(app).getWritableDatabase();
		store(db, STRANGER, "Llego tarde", System.currentTimeMillis());
		db.close();
		// The details screen is opened directly with the sender extra, without going through the
		// groups list.
		Intent open = new Intent(app, OfflineMessagesDetailsActivity.class)
				.putExtra(OfflineMessagesDetailsActivity.Extras_Sender, STRANGER);
		ActivityController<OfflineMessagesDetailsActivity> details = Robolectric
				.buildActivity(OfflineMessagesDetailsActivity.class, open).setup();

		// Home, then back to the screen
		details.pause().stop().restart().start().resume();
		ListView messages = (ListView) details.get().findViewById(R.id.messagesListView);
		shadowOf(messages).populateItems();
		assertEquals(1, messages.getCount());
		assertEquals("Llego tarde", text(messages.getChildAt(0), R.id.message_txt));
	}

	/**
	 * Writes one row with the sender, content and time columns; the row id that insert returns is
	 * ignored.
	 */
	private static void store(SQLiteDatabase db, String sender, String content, long time) {
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("content", content);
		values.put("time", time);
		db.insert("offline_messages", null, values);
	}

	/**
	 * Throws if the id is missing in parent or is not a TextView, which fails the test.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
