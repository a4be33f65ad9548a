package com.melverel.xekele.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.tasks.Destiny;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.ui.TasksAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QuickActionWindowTest {

	/**
	 * The state icon of a task row opens the quick actions; the six states added after show()
	 * are all in the window, and picking one reports it for that row.
	 */
	@Test
	public void pickedStateReachesTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Task> tasks = new ArrayList<Task>();
		tasks.add(new Task(101, new Destiny("D-001", "Av. 5 de Mayo 20", 19.434, -99.135), "Revisar", 3,
				0L, Task.state_asigned, "", -1L, 0));
		ListView list = new ListView(activity);
		TasksAdapter adapter = new TasksAdapter(activity, tasks);
		list.setAdapter(adapter);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		final int[] changed = new int[2];
		adapter.setOnStateChangeListener(new TaskDetailPopup.onStateChangeListener() {
			public void onStateChange(int newState, int position) {
				changed[0] = newState;
				changed[1] = position + 1;
			}
		});

		list.getChildAt(0).findViewById(R.id.imgView_state).performClick();
		PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) window.getContentView().findViewById(R.id.quickaction);
		assertEquals(6, track.getChildCount());
		assertEquals(activity.getString(R.string.quick_action_done),
				((TextView) track.getChildAt(4).findViewById(R.id.quickaction_text)).getText().toString());

		track.getChildAt(4).performClick();
		assertEquals(Task.state_done, changed[0]);
		assertEquals(1, changed[1]);
		assertFalse(window.isShowing());
	}
}
