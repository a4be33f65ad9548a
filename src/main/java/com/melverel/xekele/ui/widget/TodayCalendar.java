/*
 * Shows today's tasks in a list and opens a detail popup when one is tapped. query() loads the
 * tasks through TaskMannager into a TodayAdapter, and until it runs the list has no adapter and
 * shows only its empty view. From the popup, editing starts TaskDetailActivity, and a state change
 * is saved and redrawn in place. The hosting Context is cast to Activity, so it must be one.
 */
package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melverel.xekele.R;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.TaskDetailActivity;
import com.melverel.xekele.ui.TodayAdapter;

import java.util.ArrayList;

public class TodayCalendar extends LinearLayout {
	
	private ListView listView;
	
	/**
	 * Holds the most recently opened popup so the state-change callback can dismiss it; each tap
	 * replaces it.
	 */
	private TaskDetailPopup detailPopup = null;
	
	public TodayCalendar(Context context){
		super(context);
		
		init();
		
	}
	
	public TodayCalendar(Context context, AttributeSet attrs){
		super(context, attrs);
		
		init();
		
	}
	
	private void init(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.today_calendar, this, true);
		
		listView = (ListView) findViewById(R.id.today_list);
		// Shown whenever the adapter has no rows, including the empty list that query()
		// substitutes when none are returned.
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				
				final TodayAdapter todayAdapter = (TodayAdapter)listView.getAdapter();
				Task task = todayAdapter.getItem(position);
				
				detailPopup = new TaskDetailPopup(getContext(), listView, task, position);
				detailPopup.setOnEditListener(new TaskDetailPopup.onEditListener(){
					
					@Override
					public void onEditTask(Task task, int position) {
						Intent i = new Intent(getContext(), TaskDetailActivity.class);
						i.putExtra("id", task.getId());
						i.putExtra("position", position);
						((Activity)getContext()).startActivity(i);
					}
					
				});
				detailPopup.setOnStateChangeListener(new TaskDetailPopup.onStateChangeListener() {
					
					@Override
					public void onStateChange(int state, int position) {
						TodayAdapter mAdapter = (TodayAdapter)listView.getAdapter();
		            	Task task = mAdapter.getItem(position);
		            	// Choosing the task's current state again does nothing; only a real change
		            	// dismisses the popup, saves the new state and refreshes the rows.
		            	if(task.getState() != state){
		            		if(detailPopup != null)
		            			detailPopup.dismiss();
		            		
		            		new TaskMannager(getContext()).changeState(task, state);
		            		mAdapter.notifyDataSetChanged();
		            	}
					}
				});
				
				detailPopup.show();
			}
			
		});
		
	}
	
	public void query(){
		TaskMannager tMannager = new TaskMannager(getContext());
		ArrayList<Task> todayTasks = tMannager.getTasksForToday();
		// A null result becomes an empty list, so the adapter is always set and the empty view can
		// appear.
		if(todayTasks == null)
			todayTasks = new ArrayList<Task>();
		TodayAdapter adapter = new TodayAdapter((Activity)getContext(), todayTasks);
		listView.setAdapter(adapter);
	}
}
