package com.melverel.xekele.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.melverel.xekele.R;
import com.melverel.xekele.tasks.Destiny;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.widget.BlocksLayout;
import com.melverel.xekele.ui.widget.WeekView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScrbTmpWeekTest {
	@Test
	public void week() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.JANUARY, 21, 10, 0, 0);
		new TaskMannager(RuntimeEnvironment.getApplication()).saveTask(new Task(101, new Destiny("D-001", "Av 5", 19.4, -99.1), "x", 3, 0L, 5, "", c.getTimeInMillis(), 0));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WeekView w = new WeekView(a);
		a.setContentView(w);
		w.setSelectedTime(c.getTimeInMillis());
		shadowOf(Looper.getMainLooper()).idle();
		BlocksLayout b = (BlocksLayout) w.findViewById(R.id.blocks);
		assertEquals(1, b.getChildCount());
		View block = b.getChildAt(0);
		System.out.println("SCRB " + b.getWidth() + "x" + b.getHeight() + " block " + block.getLeft() + "," + block.getTop() + " " + block.getWidth() + "x" + block.getHeight());
	}
}
