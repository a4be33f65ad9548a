package com.melverel.xekele.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyMapActivityTest {

	private static void tap(MapView map, Point p) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/**
	 * The downloaded tasks are on the map; a tap on a marker opens the tasks under it in the list,
	 * and after the map is moved away the centre button brings the markers back.
	 */
	@Test
	public void tappedTaskMarkerOpensTheTask() {
		Application app = RuntimeEnvironment.getApplication();
		TaskMannager tm = new TaskMannager(app);
		for (Task task : tm.downloadTasks(TestXEKELEAplication.IMEI))
			tm.saveTask(task);
		Task task = tm.getTask(101);
		GeoPoint position = new GeoPoint((int) (task.getLatitude() * 1e6), (int) (task.getLongitude() * 1e6));

		// The intent HomeActivity's map button sends.
		MyMapActivity activity = Robolectric.buildActivity(MyMapActivity.class,
				new Intent(app, MyMapActivity.class)).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.myMapView);

		tap(map, new Point(1, 1));
		assertNull(shadowOf(activity).getNextStartedActivity());

		map.getController().setCenter(new GeoPoint(0, 0));
		activity.findViewById(R.id.btn_center_map).performClick();

		// Markers hang above their point, so the tap lands just above it.
		Point p = map.getProjection().toPixels(position, null);
		tap(map, new Point(p.x, p.y - 2));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(TasksActivity.class.getName(), opened.getComponent().getClassName());
		// Tasks 101 and 103 are both at destination D-001, so their markers overlap.
		assertArrayEquals(new int[] { 101, 103 }, opened.getIntArrayExtra("tasks_ids"));
	}
}
