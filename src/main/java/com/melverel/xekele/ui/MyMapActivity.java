/*
 * Shows the tasks map. onCreate builds a TasksOverlays from the tasks that TaskMannager returns
 * and adds it to the map view. The tasks are read only once here, while onResume refreshes only my
 * position.
 */
package com.melverel.xekele.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.maps.MapView;
import com.melverel.xekele.R;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.tasks.TaskMannager;

/**
 * The tasks map: the tasks of the list that have a position, as markers by priority, and my
 * position. Tapping a marker opens its tasks in the list; the centre button fits the map to all
 * markers again.
 */
public class MyMapActivity extends XekeleMapActivity {

	private MapView mapView;
	private TasksOverlays tasksOverlays;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapView = (MapView) findViewById(R.id.myMapView);
		mapView.setBuiltInZoomControls(true);

		TaskMannager taskMannager = new TaskMannager(this);
		tasksOverlays = new TasksOverlays(mapView, taskMannager.getTasks(), getResources());
		mapView.getOverlays().add(tasksOverlays);

		((ImageButton) findViewById(R.id.btn_center_map)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tasksOverlays.automaticallyCenterAndZoom();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// My position may have changed while the screen was hidden.
		tasksOverlays.updateMyLocation(ContactManager.getInstance().getMyContactLocation());
		// Redraws the map so that the moved position marker appears.
		mapView.invalidate();
	}

	@Override
	protected void setContentView() {
		// The layout must contain R.id.myMapView and R.id.btn_center_map, which onCreate looks up.
		setContentView(R.layout.maps);
	}
}
