package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melverel.xekele.R;
import com.melverel.xekele.ui.widget.TaskoptionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The packed resources as the first commit's code uses them: every layout it inflates inflates
 * under the app's theme, and the drawables it decodes or casts have the form it expects.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyLayoutTheCodeInflatesInflates() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		int[] layouts = { R.layout.add_image_fragment, R.layout.add_image_layout, R.layout.calendar,
				R.layout.chat_historial_item, R.layout.color_dialog, R.layout.contacts_pref_layout,
				R.layout.conversation_msg, R.layout.custom_due_date_dialog, R.layout.custom_title_bar,
				R.layout.day_of_month, R.layout.days_content, R.layout.destination_address_details,
				R.layout.destination_detail, R.layout.destination_new_photo_layout,
				R.layout.destination_photo_dialog_layout, R.layout.destination_photo_gallery,
				R.layout.destinations_layout, R.layout.due_date_dialog, R.layout.filter_dialog, R.layout.helps,
				R.layout.home_as_list, R.layout.image_detail_pager, R.layout.mi_perfil,
				R.layout.offline_messages_detail, R.layout.offline_messages_grupos, R.layout.planning,
				R.layout.sort_dialog, R.layout.splash_screen, R.layout.task, R.layout.task_detail,
				R.layout.task_detail_dialog, R.layout.task_note_item, R.layout.task_notes_historial,
				R.layout.task_option_menu, R.layout.tasks, R.layout.tasks_settings, R.layout.today_calendar,
				R.layout.user_profile, R.layout.weeks_content };
		for (int layout : layouts) {
			assertNotNull(inflater.inflate(layout, new FrameLayout(activity), false));
		}
		// TasksOptionsMenu casts this layout's root.
		assertTrue(inflater.inflate(R.layout.task_option_menu_item, null) instanceof TaskoptionMenuItem);
	}

	@Test
	public void drawablesHaveTheFormTheCodeExpects() {
		Resources res = Robolectric.buildActivity(FragmentActivity.class).get().getResources();
		// MonthView tints layer 0 and shows or hides layer 1.
		LayerDrawable day = (LayerDrawable) res.getDrawable(R.drawable.month_day_backg);
		assertEquals(2, day.getNumberOfLayers());
		// The map overlays decode these as bitmaps.
		int[] decoded = { R.drawable.destination_placeholder, R.drawable.marker_my_location,
				R.drawable.marker_no_priority, R.drawable.marker_priority_low,
				R.drawable.marker_priority_medium, R.drawable.marker_priority_high };
		for (int id : decoded) {
			assertNotNull(BitmapFactory.decodeResource(res, id));
		}
	}
}
