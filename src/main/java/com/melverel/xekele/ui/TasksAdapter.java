/*
 * Feeds a list view with task rows, keeping its own task list that is replaced each time a query
 * runs through the adapter's filter. The query state is held in fields: search text, a filter
 * code, a sort code and an optional array of candidate task ids. Each query method stores its
 * values and then calls getFilter().filter. The filter's background step asks TaskMannager for a
 * fresh list, and its publish step swaps that list in and notifies the view. getView binds each
 * row through a cached holder, and tapping a row's state icon opens a quick action window whose
 * choices go to the registered state listener together with the row position.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.widget.QuickActionWindow;
import com.melverel.xekele.ui.widget.TaskDetailPopup;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.ArrayList;

public class TasksAdapter extends  ArrayAdapter<Task> {
	

    /**
     * Current rows; getCount, getItem and getPosition read this list rather than the one passed to
     * super, so after the first publish it is the only list the view sees.
     */
    private ArrayList<Task> tasks;
    private Activity context;
    private TaskMannager taskMannager;
    private tasksFilter filter;
    private String constraint;
    private int sortedBy;
    private int filterBy;
    /**
     * Empty array means no id restriction: performFiltering then uses the getTasks overload
     * without ids.
     */
    private int[] candidates_ids;
    private TaskDetailPopup.onStateChangeListener stateChangeListener;

    public TasksAdapter(Activity context, ArrayList<Task> tasks) {
        super(context, R.layout.task, tasks);
        this.context = context;
        this.taskMannager = new TaskMannager(context);
        this.constraint = null;
        // Without explicit query values, sort and filter start from the preferences TaskMannager
        // reports.
        this.sortedBy = taskMannager.getPreferOrder();
        this.filterBy = taskMannager.getPreferFilter();
        this.candidates_ids = new int[0];
        this.tasks = tasks;
    }
    
    public TasksAdapter(Activity context, ArrayList<Task> tasks, String constraint, int filter, int order) {
        super(context, R.layout.task, tasks);
        this.context = context;
        this.taskMannager = new TaskMannager(context);
        this.constraint = constraint;
        this.sortedBy = order;
        this.filterBy = filter;
        this.candidates_ids = new int[0];
        this.tasks = tasks;
    }

    public TasksAdapter(Activity context, ArrayList<Task> tasks, int[] tasks_ids, String constraint, int filter, int order) {
        super(context, R.layout.task, tasks);
        this.context = context;
        this.taskMannager = new TaskMannager(context);
        this.constraint = constraint;
        this.sortedBy = order;
        this.filterBy = filter;
        this.candidates_ids = tasks_ids;
        this.tasks = tasks;
    }
    
    public ArrayList<Task> getTasks() {
    	return tasks;
    }
    
    /**
     * Each of these query methods changes only its own field and keeps the others. For example,
     * sortTasks(Sort_By_Due_Date_Asc) after searchTasks("x") still searches "x" with the current
     * filter.
     */
    public void searchTasks(String constraint) {
    	this.constraint = constraint;
    	getFilter().filter(this.constraint);
    }
    
    public void filterTasks(int filter) {
    	this.filterBy = filter;
    	getFilter().filter(this.constraint);
    }
    
    public void sortTasks(int sortBy) {
    	this.sortedBy = sortBy;
    	getFilter().filter(this.constraint);
    }
    
    public void query(String constraint, int filter, int sortBy) {
    	this.constraint = constraint;
    	this.filterBy = filter;
    	this.sortedBy = sortBy;
    	getFilter().filter(this.constraint);
    }
	
	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Task getItem(int position) {
		return tasks.get(position);
	}
	
	@Override
	public int getPosition(Task task) {
		// Linear scan that matches by id, not by object identity, so a newly loaded copy of a task
		// still finds its row. With rows holding ids 7, 3 and 9, asking for id 3 stops at i = 1
		// and returns 1; an absent id returns -1.
		boolean found = false;
		int i = 0;
		int position = -1;
		while (!found && i < tasks.size()) {
			if (getItem(i).getId() == task.getId()) {
				found = true;
				position = i;
			} else
				i++;
		}
		return position;
	}
	
	/**
	 * Reruns the stored query unchanged, picking up whatever TaskMannager now holds.
	 */
	public void refress() {
		this.getFilter().filter(constraint);
	}
	
	/**
	 * Caches the row's child views so a recycled row skips findViewById; it is stored as the row
	 * view's tag.
	 */
	static class TaskHolder {
		TextView lbl_destiny;
		TextView lbl_description;
		TextView lbl_comments;
		TextView lbl_asignedDate;
		TextView lbl_dueDate;
		ImageView imgView_state;
		ViewGroup taskLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		final Resources res = context.getResources();
		final Task task = getItem(position);
		final int pos = position;
		TaskHolder holder;
		
		// A null convertView means a new row is inflated and gets a holder; otherwise the view is
		// assumed to be one built here, so its tag is a TaskHolder.
		if (item == null) {
			item = context.getLayoutInflater().inflate(R.layout.task, null);
			
			holder = new TaskHolder();
			
			holder.imgView_state = (ImageView)item.findViewById(R.id.imgView_state);
			holder.lbl_destiny = (TextView)item.findViewById(R.id.lbl_destiny);
			holder.lbl_description = (TextView)item.findViewById(R.id.lbl_description);
			holder.lbl_comments = (TextView)item.findViewById(R.id.lbl_comments);
			holder.lbl_asignedDate = (TextView)item.findViewById(R.id.lbl_asigned_date);
			holder.lbl_dueDate = (TextView)item.findViewById(R.id.lbl_due_date);
			holder.taskLayout = (ViewGroup)item.findViewById(R.id.taskLayout);
			item.setTag(holder);
		} else holder = (TaskHolder)item.getTag();

		holder.lbl_destiny.setText(task.getAddress());
		// The description is rendered as HTML markup rather than as plain text.
		holder.lbl_description.setText(Html.fromHtml(task.getDescription()));
		
		// Task.unSetDueDate marks a task with no due date, so the field is hidden. Visibility is
		// set on both branches because a recycled row keeps whatever the previous task left.
		if (task.getDueDate() != Task.unSetDueDate) {
			holder.lbl_dueDate.setText(DateFormatHelper.getDate(task.getDueDate(), ((XEKELEAplication) context.getApplicationContext()).showTaskDatesInEuropeanFormat()));
			
			// Color rule: a done task is green whatever its date; otherwise a due date still ahead
			// of the current time is light purple and one already passed is red.
			if (task.getState() == Task.state_done) holder.lbl_dueDate.setTextColor(res.getColor(R.color.green)); 
			else { 
				if (task.getDueDate() > System.currentTimeMillis()) holder.lbl_dueDate.setTextColor(res.getColor(R.color.ligth_purple));
				else holder.lbl_dueDate.setTextColor(res.getColor(R.color.red));
			}
			
			holder.lbl_dueDate.setVisibility(View.VISIBLE);
		} else holder.lbl_dueDate.setVisibility(View.GONE);
		
				
		switch(task.getState()) {
			case Task.state_asigned: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_asigned_button)); break;
			case Task.state_acepted: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_acepted_button)); break;
			case Task.state_rejected: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_rejected_button)); break;
			case Task.state_executing: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_executting_button)); break;
			case Task.state_done: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_done_button)); break;
			case Task.state_canceled: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_canceled_button)); break;
			// A state outside the six known ones shows the assigned icon.
			default: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_asigned_button)); break;
		}
		
		// A new listener is attached on every bind, so it captures this binding's task and
		// position and replaces the listener a recycled row had before.
		holder.imgView_state.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int[] xy = new int[2];
				v.getLocationInWindow(xy);
				
				// The icon's bounds in window coordinates serve as the anchor rectangle for the
				// quick action window.
				Rect r = new Rect(xy[0], xy[1], xy[0]+v.getWidth(), xy[1]+v.getHeight());
				final QuickActionWindow qa = new QuickActionWindow(context, v, r);
				qa.show();
				
				qa.addItem(res.getDrawable(R.drawable.ic_task_asigned), res.getString(R.string.quick_action_asigned),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// The same rule holds for all six items: the listener fires only
								// when the chosen state differs from the task's current one and a
								// listener is set, and the window is dismissed either way.
								if (task.getState() != Task.state_asigned && stateChangeListener != null) stateChangeListener.onStateChange(Task.state_asigned, pos);
								qa.dismiss();
						}});
				
				qa.addItem(res.getDrawable(R.drawable.ic_task_acepted), res.getString(R.string.quick_action_acepted),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if (task.getState() != Task.state_acepted && stateChangeListener != null) stateChangeListener.onStateChange(Task.state_acepted, pos);
								qa.dismiss();
						}});
				
				qa.addItem(res.getDrawable(R.drawable.ic_task_rejected), res.getString(R.string.quick_action_rejected),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if (task.getState() != Task.state_rejected && stateChangeListener != null) stateChangeListener.onStateChange(Task.state_rejected, pos);
								qa.dismiss();
						}});
				
				qa.addItem(res.getDrawable(R.drawable.ic_task_executing), res.getString(R.string.quick_action_executing),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if (task.getState() != Task.state_executing && stateChangeListener != null) stateChangeListener.onStateChange(Task.state_executing, pos);
								qa.dismiss();
						}});
				
				qa.addItem(res.getDrawable(R.drawable.ic_task_done), res.getString(R.string.quick_action_done),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if (task.getState() != Task.state_done && stateChangeListener != null) stateChangeListener.onStateChange(Task.state_done, pos);
								qa.dismiss();
						}});
				
				qa.addItem(res.getDrawable(R.drawable.ic_task_canceled), res.getString(R.string.quick_action_canceled),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if (task.getState() != Task.state_canceled && stateChangeListener != null) stateChangeListener.onStateChange(Task.state_canceled, pos);
								qa.dismiss();
						}});
				
			
		}});
		
		// Any priority other than the four listed gets the non-priority background.
		switch (task.getPriority()) {
			case Task.priority_vip: holder.taskLayout.setBackgroundDrawable(res.getDrawable(R.drawable.task_vip_priority_backg)); break;
			case Task.priority_high: holder.taskLayout.setBackgroundDrawable(res.getDrawable(R.drawable.task_high_priority_backg)); break;
			case Task.priority_medium: holder.taskLayout.setBackgroundDrawable(res.getDrawable(R.drawable.task_medium_priority_backg)); break;
			case Task.priority_low: holder.taskLayout.setBackgroundDrawable(res.getDrawable(R.drawable.task_low_priority_backg)); break;
			default: holder.taskLayout.setBackgroundDrawable(res.getDrawable(R.drawable.task_non_priority_backg)); break;
		}
		
		return item;
	}
	
	public int sortedBy() {
		return sortedBy;
	}
	
	public int filterBy() {
		return filterBy;
	}
	
	public String getConstraint() {
		return constraint;
	}
	
	public int[] getTasksIds() {
		return candidates_ids;
	}

    /**
     * Filter codes: 0 means no filter, 1 to 8 select a state and 9 to 13 select a priority.
     */
    public static final int No_Filter = 0;
	public static final int Filter_Asigned = 1;
	public static final int Filter_Acepted = 2;
	public static final int Filter_Rejected = 3;
	public static final int Filter_Arriving = 4;
	public static final int Filter_Executting = 5;
	public static final int Filter_Done = 6;
	public static final int Filter_Canceled = 7;
	public static final int Filter_Returning = 8;
	
	public static final int Filter_No_Priority = 9;
	public static final int Filter_Priority_Low = 10;
	public static final int Filter_Priority_Medium = 11;
	public static final int Filter_Priority_High = 12;
	public static final int Filter_Priority_VIP = 13;

	/**
	 * Each sort key has a pair of codes, with descending even and ascending the next odd number.
	 * For example, destiny is 0 and 1, and due date is 8 and 9.
	 */
	public static final int Sort_By_Destiny_Asc = 1;
	public static final int Sort_By_Destiny_Desc = 0;
	public static final int Sort_By_State_Asc = 3;
	public static final int Sort_By_State_Desc = 2;
	public static final int Sort_By_Priority_Asc = 5;
	public static final int Sort_By_Priority_Desc = 4;
	public static final int Sort_By_Asigned_Date_Asc = 7;
	public static final int Sort_By_Asigned_Date_Desc = 6;
	public static final int Sort_By_Due_Date_Asc = 9;
	public static final int Sort_By_Due_Date_Desc = 8;
	

	/**
	 * Android runs performFiltering off the UI thread and publishResults on it.
	 */
	class tasksFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint argument is not read; the query comes from the adapter's fields, so
			// filter, sort and id changes take effect even though they pass only the search text.
			FilterResults retval = new FilterResults();
			// Without candidate ids the query goes through the form that keeps filter and sort as
			// the list defaults.
			ArrayList<Task> filt = (candidates_ids.length == 0) ? taskMannager.getTasks(TasksAdapter.this.constraint, filterBy, sortedBy)
					: taskMannager.getTasks(candidates_ids, TasksAdapter.this.constraint, filterBy, sortedBy);
			
			retval.count = filt.size();
			retval.values = filt;
			
			Log.i("FilterdCount", ""+retval.count);
			return retval;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The list is replaced rather than updated in place, so a list obtained earlier from
			// getTasks keeps the old rows.
			tasks = (ArrayList<Task>)results.values;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public Filter getFilter() {
		// Created lazily and then reused, so every query method shares one Filter instance.
		if (filter == null) filter = new tasksFilter();
		
		return filter;
	}
	
	
	public void setOnStateChangeListener(TaskDetailPopup.onStateChangeListener listener) {
		this.stateChangeListener = listener;
	}

}
