/*
 * Shows the device's tasks in a list and lets the user search, filter, sort, refresh and change
 * them. onCreate builds a TasksAdapter, either from the launching intent's action through
 * loadTasks or from a saved bundle through restore, and then wires the buttons in asignarEventos.
 * Popups and list clicks call back into this activity through the listener methods, which pass
 * sort and filter changes to the adapter. State changes go to the server in UpdateStateTask before
 * they are saved locally. A broadcast of new tasks, received only between onResume and onPause,
 * refreshes the adapter or builds one.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.UpdateTaskStatusResponse;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.widget.FilterDialog;
import com.melverel.xekele.ui.widget.SortDialog;
import com.melverel.xekele.ui.widget.TaskDetailPopup;
import com.melverel.xekele.ui.widget.XEKELETaskPopu;

import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends XekeleListActivity implements TaskDetailPopup.onEditListener,
		TaskDetailPopup.onStateChangeListener, SortDialog.onSortChangeListener, FilterDialog.onFilterListener {

	public static final int ringtonePreferencesCode =1;
	public static final String popup_state = "popup_state";

	/**
	 * Popup kinds written under popup_state: filter is 0, sort 1, detail 2 and none -1. The value
	 * read back in onRestoreInstanceState decides which popup is rebuilt.
	 */
	public static final int sort_popup = 1;
	public static final int filter_popup = 0;
	public static final int detail_popup = 2;
	public static final int no_popup = -1;

	/**
	 * Dialog ids for showDialog: 1 is the download spinner, 2 the state-update spinner (borrowed
	 * from detail_popup) and 3 the update error. The three ids must stay distinct for the switch
	 * in onCreateDialog.
	 */
	public static final int look_for_new_task_dialog = 1;
	private final int updating_state_dialog = detail_popup;
	private final int update_state_error_dialog = detail_popup + 1;

	public static final String current_task_position = "task_position";

	public static final String TAG = "TasksActivity";

	public static final String asigned_tasks_state = "asigned_tasks_state";

	public static final String completed_tasks_state = "completed_tasks_state";

	public static final String total_tasks_state = "total_tasks_state";

	public static final String tasks_ids_state = "tasks_ids_state";

	public static final String filter_state = "filter_state";

	public static final String order_state = "order_state";

	public static final String constraint_state = "constraint_state";
	
	public static final String Show_Search_Bar = "show_search_bar";
	
	public static final String Show_Filter_Text= "show_filter_text";

	public static final String date = "date";

	public static final String week_day = "week_date";

	public static final int requestDetailCode = 0;

	private TaskMannager taskManager;

	private ProgressDialog loadingTasksDialog = null;

	private ProgressDialog updatingStateDialog = null;

	private TasksAdapter adapter = null;

	private TextView lbl_textFilter;
	private ViewGroup searchBar;
	private EditText edtSearch;
	private ImageView btnRefress;
	private ImageView btnFilter;
	private ImageView btnSort;
	private ImageView btnSearch;
	private ImageView btnSettings;
	private ViewGroup tasksLayout;
	private Animation searchBarAnimation;
	

	private BroadcastReceiver newTasksReceiver;

	/**
	 * Counters that are saved to and read from the bundle. Nothing shown here changes them from 0.
	 */
	private int asignedTasks = 0;
	private int completedTasks = 0;
	private int totalTasks = 0;

	/**
	 * Holds whichever FilterDialog or SortDialog was opened last. onSaveInstanceState tells the
	 * two apart with instanceof.
	 */
	private XEKELETaskPopu popup = null;
	private TaskDetailPopup detailPopup = null;
	
	private TextWatcher mTextWatcher;
	private TextWatcher nullTextWatcher;

	public TasksActivity() {
		super();
		
		// If no adapter exists yet, a bare intent with the "view_tasks" action is built. That
		// action matches no specific branch in loadTasks, so all tasks are loaded.
		newTasksReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "New tasks intent recived");
				if (adapter != null) {
					adapter.refress();
				}else{
					String action = "view_tasks";
					intent = new Intent();
					intent.setAction(action);
					loadTasks(intent);
				}
			}
			
		};
		
		mTextWatcher = new TextWatcher() {
	        public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			// A non-empty query is echoed in lbl_textFilter and an empty one hides it. In both
			// cases the adapter narrows its list to the text. This watcher is attached only while
			// the search bar is shown.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (adapter != null) {
					if(s.toString().length() > 0){
						lbl_textFilter.setText(s);
						lbl_textFilter.setVisibility(View.VISIBLE);
					}else{
						lbl_textFilter.setVisibility(View.GONE);
					}
					adapter.searchTasks(s.toString());
				}
	        }
	    };
	    
	    nullTextWatcher = new TextWatcher() {
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	        public void afterTextChanged(Editable s) {}			
	    };
	    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskManager = new TaskMannager(this);
		lbl_textFilter = (TextView)findViewById(R.id.lbl_textFilter);
		searchBar = (ViewGroup) findViewById(R.id.search_bar);
		edtSearch = (EditText)findViewById(R.id.edt_search);
		btnRefress = (ImageView)findViewById(R.id.btn_refres);
		btnFilter = (ImageView)findViewById(R.id.btn_filter);
		btnSort = (ImageView)findViewById(R.id.btn_sort);
		btnSearch = (ImageView)findViewById(R.id.btn_search);
		btnSettings = (ImageView)findViewById(R.id.btn_settings);
		tasksLayout = (ViewGroup) findViewById(R.id.tasks_layout);
		searchBarAnimation = AnimationUtils.loadAnimation(this, R.anim.quickaction);
		// The curve starts at about -0.01 for t=0 and peaks at 1.2 near t=0.71 (1.1/1.55). It ends
		// at about 0.9975 for t=1, so the bar overshoots and then settles just short of full
		// scale.
		searchBarAnimation.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {                
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                float inner = (t * 1.55f) - 1.1f;

                return 1.2f - inner * inner;
            }
        });
		

		getListView().setEmptyView(findViewById(R.id.empty));

		// A fresh start reads the launching intent's action. A recreated activity rebuilds the
		// same list from the saved ids, query, filter and order instead.
		if (savedInstanceState == null) {
			loadTasks(getIntent());
		}else{
			restore(savedInstanceState);
		}
		
		// Listeners are wired only after the adapter exists, because the filter button reads
		// adapter.filterBy() without a null check.
		asignarEventos();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Without an adapter, none of the list keys are written, and restore falls back to its
		// defaults.
		if(adapter != null){
			savedInstanceState.putString(constraint_state, adapter.getConstraint());
			savedInstanceState.putInt(filter_state, adapter.filterBy());
			savedInstanceState.putInt(order_state, adapter.sortedBy());
			savedInstanceState.putIntArray(tasks_ids_state, adapter.getTasksIds());
		}
		savedInstanceState.putInt(asigned_tasks_state, asignedTasks);
		savedInstanceState.putInt(completed_tasks_state, completedTasks);
		savedInstanceState.putInt(total_tasks_state, totalTasks);
		if(popup != null && popup.isShowing() ){
			if(popup instanceof FilterDialog){
				savedInstanceState.putInt(popup_state,filter_popup);
			}else if(popup instanceof SortDialog){
				savedInstanceState.putInt(popup_state,sort_popup);
			}
		}
		// This runs after the filter or sort check. When a detail popup is also showing, its value
		// overwrites popup_state, so only the detail popup comes back.
		if(detailPopup != null && detailPopup.isShowing()){
			savedInstanceState.putInt(popup_state,detail_popup);
			savedInstanceState.putInt(current_task_position, detailPopup.getPosition());
		}
		if(lbl_textFilter.getVisibility() == View.VISIBLE ){
			savedInstanceState.putBoolean(Show_Filter_Text, true);
		}
		if(searchBar.getVisibility() == View.VISIBLE){
			savedInstanceState.putBoolean(Show_Search_Bar, true);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The bundle is read after onCreate has called restore, so the adapter already exists.
		// Each popup is rebuilt inside a posted Runnable so that it is shown only once tasksLayout
		// has been attached and laid out.
		if(savedInstanceState.getInt(popup_state,no_popup) == filter_popup){
			tasksLayout.post(new Runnable() {
				public void run() {
					popup = new FilterDialog(TasksActivity.this, tasksLayout , adapter.filterBy());
					((FilterDialog)popup).setOnFilterListener(TasksActivity.this);
					popup.show();
				}
			});
			
		}else if(savedInstanceState.getInt(popup_state,no_popup) == sort_popup){
			tasksLayout.post(new Runnable() {
				public void run() {
					popup = new SortDialog(TasksActivity.this, tasksLayout , adapter.sortedBy());
					((SortDialog)popup).setOnSortChangeListener(TasksActivity.this);
					popup.show();
				}
			});
		}else if(savedInstanceState.getInt(popup_state,no_popup) == detail_popup){
			// The position was saved from the popup and indexes the restored adapter's list. This
			// assumes the list has the same order it had at save time.
			final int position = savedInstanceState.getInt(current_task_position);
			tasksLayout.post(new Runnable() {
				public void run() {
					Task task = adapter.getTasks().get(position);
					detailPopup = new TaskDetailPopup(TasksActivity.this, tasksLayout ,task , position);
					detailPopup.setOnEditListener(TasksActivity.this);
					detailPopup.setOnStateChangeListener(TasksActivity.this);
					detailPopup.show();
				}
			});
		}
		// The search watcher is attached only when the bar is visible, matching what the search
		// button does, so restored typing still filters.
		if (savedInstanceState.getBoolean(Show_Search_Bar, false)) {
			searchBar.setVisibility(View.VISIBLE);
			edtSearch.addTextChangedListener(mTextWatcher);
		}
		if (savedInstanceState.getBoolean(Show_Filter_Text, false)) {
			lbl_textFilter.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case look_for_new_task_dialog:
			loadingTasksDialog = new ProgressDialog(this);
			loadingTasksDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingTasksDialog.setMessage(getString(R.string.search_new_tasks_dialog));
			loadingTasksDialog.setCancelable(false);
			dialog = loadingTasksDialog;
			break;
		case updating_state_dialog:
			updatingStateDialog = new ProgressDialog(this);
			updatingStateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			updatingStateDialog.setMessage(getString(R.string.updating_state_dialog));
			updatingStateDialog.setCancelable(false);
			dialog = updatingStateDialog;
			break;
		case update_state_error_dialog:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.update_state_error_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.update_state_error_message))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		registerReceiver(newTasksReceiver, new IntentFilter("com.melverel.xekele.services.DownloadTasksService.newtasks"));
		Log.i(TAG, "onresume");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(newTasksReceiver);
	}
	
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event) { 
        boolean handled; 
        // Back works in steps. A visible search bar is hidden first. A later press clears an
        // active text query and re-queries with the user's preferred filter and order. Only with
        // no query does the default back behaviour run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	if (searchBar.getVisibility() == View.VISIBLE) {
        		searchBar.setVisibility(View.GONE);
        		handled = true;
			}else{
				if(adapter != null){
					if(adapter.getConstraint() != null && adapter.getConstraint().length() > 0){
						lbl_textFilter.setVisibility(View.GONE);
						edtSearch.removeTextChangedListener(mTextWatcher);
						edtSearch.setText("");
						// The field is emptied after the watcher is removed, so that setText("")
						// does not trigger a second search.
						adapter.query(null, taskManager.getPreferFilter(), taskManager.getPreferOrder());
						handled = true;
					}else{
						return super.onKeyDown(keyCode, event);
					}
				}else{
					handled = super.onKeyDown(keyCode, event);
				}
			}
        }else{
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled; 
    } 

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result from TaskDetailActivity carries the list position that onEditTask sent. The
		// in-memory task is updated and the list redrawn only when the due date differs or a
		// non-null comment differs. A changed date with a null comment also clears the comment.
		if (requestCode == requestDetailCode) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				int position = bundle.getInt("position");
				long newDueDate = bundle.getLong("dueDate");
				String newComment = bundle.getString("notes");
				Task task = adapter.getTasks().get(position);
				
				if(newDueDate != task.getDueDate() || (newComment != null && !newComment.equals(task.getComment()))){
					task.setDueDate(newDueDate);
					task.setComment(newComment);
					adapter.notifyDataSetChanged();
				}
			} 
		} else {
			if (requestCode == ringtonePreferencesCode) {
				if (resultCode == Activity.RESULT_OK) {
					// The ringtone picker returns the chosen URI, which is stored as the preferred
					// ringtone. A null URI is only logged.
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

					if (uri != null) {
						taskManager.setRingtonePreference(uri);
						Log.i("URI", uri.toString());
					}else{
						Log.i("URI", "null");
					}
				}
			}
			
		}
	}

	/**
	 * Chooses the task source from the intent action and then always installs the new adapter on
	 * the list and registers this activity for state changes. An unknown or null action falls to
	 * the last branch, which loads every task.
	 */
	private void loadTasks(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (intent.getAction() != null && intent.getAction().equals("view_task_detail")) {
			final int task_id = bundle.getInt("task_id");

			Log.i(TAG, "Action_View_Task_Detail_ID: " + task_id);

			// A detail request shows all tasks, unfiltered and sorted by due date descending. The
			// posted Runnable looks up the task's position in that list and opens its detail popup
			// once the layout exists.
			final String constraint = null;
			final int filter = TasksAdapter.No_Filter;
			final int order = TasksAdapter.Sort_By_Due_Date_Desc;
			ArrayList<Task> tasks = taskManager.getTasks(constraint,filter,order);
			adapter = new TasksAdapter(this, tasks , constraint,filter,order);
			tasksLayout.post(new Runnable() {
				public void run() {
					Task task= taskManager.getTask(task_id);
					int position = adapter.getPosition(task);
					Log.i("Position", position+"");
					detailPopup = new TaskDetailPopup(TasksActivity.this, tasksLayout ,task , position);
					detailPopup.setOnEditListener(TasksActivity.this);
					detailPopup.setOnStateChangeListener(TasksActivity.this);
					detailPopup.show();
				}
			});
		} else if (intent.getAction() != null && intent.getAction().equals("view__downloaded_tasks_notification")) {

			// The ids of newly downloaded tasks are handed to the adapter as well as used for the
			// query. Once the list is built, the notifications are removed.
			int[] tasks_ids = bundle.getIntArray("tasks_ids");

			ArrayList<Task> tasks = taskManager.getTasks(tasks_ids);

			if (tasks == null) {
				tasks = new ArrayList<Task>();
			}
			adapter = new TasksAdapter(this, tasks,tasks_ids,null,taskManager.getPreferFilter(),taskManager.getPreferOrder());
			taskManager.removeNotifications();
		} else if (intent.getAction() != null && intent.getAction().equals("view_unprogramer_taks")) {
			ArrayList<Task> tasks = taskManager.getNoProgramerTasks();
			adapter = new TasksAdapter(this, tasks);
		} else if (intent.getAction() != null && intent.getAction().equals("view_uncumplete_taks")) {
			ArrayList<Task> tasks = taskManager.getUnCompletedTasks();
			adapter = new TasksAdapter(this, tasks);
		} else if (intent.getAction() != null && intent.getAction().equals("view_complete_taks")) {
			ArrayList<Task> tasks = taskManager.getCompletedTasks();
			adapter = new TasksAdapter(this, tasks);
		} else {
			ArrayList<Task> tasks = taskManager.getTasks();
			if(tasks == null){
				tasks = new ArrayList<Task>();
			}
			adapter = new TasksAdapter(this, tasks);
		}
		getListView().setAdapter(adapter);
		adapter.setOnStateChangeListener(this);
	}
	
	private void restore(Bundle savedInstanceState){
		String constraint = savedInstanceState.getString(constraint_state);
		// These defaults apply only when the bundle lacks these keys, which happens when no
		// adapter existed at save time. tasks_ids may then be null.
		int filter = savedInstanceState.getInt(filter_state, TasksAdapter.No_Filter);
		int order = savedInstanceState.getInt(order_state, TasksAdapter.Sort_By_Asigned_Date_Desc);
		int[] tasks_ids = savedInstanceState.getIntArray(tasks_ids_state);
		ArrayList<Task> tasks = taskManager.getTasks(tasks_ids,constraint, filter, order);
		if(tasks == null){
			tasks = new ArrayList<Task>();
		}
		adapter = new TasksAdapter(this,tasks,tasks_ids,constraint,filter,order);
		getListView().setAdapter(adapter);
		adapter.setOnStateChangeListener(this);
	}

	private void asignarEventos(){
		
		// Pressing the keyboard's Done action hides the bar and the soft keyboard. The watcher
		// stays attached, so the current query keeps filtering.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	          boolean handled = false;
	          if (actionId == EditorInfo.IME_ACTION_DONE) {
	              searchBar.setVisibility(View.GONE);
	              // hide virtual keyboard
	              InputMethodManager imm = (InputMethodManager)getSystemService(
	                      Context.INPUT_METHOD_SERVICE);
	              imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	              handled = true;
	            }
	          return handled;
	        }
	    });
		
		btnRefress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadNewsTask downloaderTasks = new downloadNewsTask();
				downloaderTasks.execute();
			}
		});
		
		btnFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// adapter is used without a null check. This relies on onCreate always creating
				// one before this listener is set.
				popup = new FilterDialog(TasksActivity.this, tasksLayout, adapter.filterBy());
				((FilterDialog)popup).setOnFilterListener(TasksActivity.this);
				popup.show();
			}
		});
		
		btnSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(adapter != null){
					popup = new SortDialog(TasksActivity.this, tasksLayout, adapter.sortedBy());
					((SortDialog)popup).setOnSortChangeListener(TasksActivity.this);
					popup.show();
				}
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the search bar and adds or removes the watcher with it, so typing
				// filters only while the bar is open. The bounce animation plays only when the bar
				// opens.
				if(searchBar.getVisibility() == View.VISIBLE){
					searchBar.setVisibility(View.GONE);
					edtSearch.removeTextChangedListener(mTextWatcher);
				}else{
					searchBar.setVisibility(View.VISIBLE);
					searchBar.startAnimation(searchBarAnimation);
					edtSearch.addTextChangedListener(mTextWatcher);
				}
			}
		});
	
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	// CLEAR_TOP reuses an existing HomeActivity instance on the stack, and finish()
	        	// removes this screen.
	        	Intent intent = new Intent(TasksActivity.this,HomeActivity.class);		        	
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(intent);
	        	finish();
			}
		});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The clicked row's position indexes adapter.getTasks(), which assumes that list
			// matches what the ListView is showing.
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

				Task task = adapter.getTasks().get(position);
				detailPopup = new TaskDetailPopup(TasksActivity.this, tasksLayout ,task , position);
				detailPopup.setOnEditListener(TasksActivity.this);
				detailPopup.setOnStateChangeListener(TasksActivity.this);
				detailPopup.show();
			}

		});
	}

	/**
	 * Opens the full editor for a task. Passing the position lets onActivityResult find the same
	 * task in the adapter when requestDetailCode returns.
	 */
	public void onEditTask(Task task,int position){
		Intent intent = new Intent(this, TaskDetailActivity.class);
		intent.putExtra("id", task.getId());
		intent.putExtra("position", position);
		startActivityForResult(intent, requestDetailCode);
	}
	
	/**
	 * Downloads new tasks with the device IMEI off the main thread, with a non-cancelable spinner
	 * shown during the call. onCreateDialog sets loadingTasksDialog before doInBackground runs, so
	 * onPostExecute can dismiss it.
	 */
	public class downloadNewsTask extends AsyncTask<Void, Void, List<Task>> {

		@Override
		protected void onPreExecute() {
			showDialog(look_for_new_task_dialog);
		}

		@Override
		protected List<Task> doInBackground(Void... params) {
			String imei = XEKELEAplication.getImei();
			return taskManager.downloadTasks(imei);
		}

		@Override
		protected void onPostExecute(List<Task> tasks) {
			if (loadingTasksDialog.isShowing()) {
				loadingTasksDialog.dismiss();
			}
			 // A cancelled download is treated like a failed one, and nothing is saved.
			 if (isCancelled()) {
				 tasks = null;
			 }
			if ((!isFinishing()) && tasks != null) {
				// Tasks marked state_deleted are removed locally and every other task is saved.
				// The list is then rebuilt from storage through the default branch, which resets
				// any search, filter or id subset.
				for (Task task : tasks) {
					if (task.getState() == Task.state_deleted) {
						taskManager.removeTask(task.getId());
					} else {
						taskManager.saveTask(task);
					}
				}
				String action = "view_tasks";
				Intent intent = new Intent();
				intent.setAction(action);
				loadTasks(intent);
			}
		}
	}

	
	private class UpdateStateTask extends AsyncTask<Void, Void, UpdateTaskStatusResponse> {
		private int state;
		private Task task;

		public UpdateStateTask(Task task,int state) {
			this.task = task;
			this.state = state;
		}

		@Override
		protected void onPreExecute() {
			showDialog(updating_state_dialog);
		}

		@Override
		protected UpdateTaskStatusResponse doInBackground(Void... params) {
			String imei = XEKELEAplication.getImei();
			// Sends the requested state to the server through TaskManager. A null response falls
			// to the error dialog in onPostExecute.
			return taskManager.updateTaskState(task, state, imei);
		}

		@Override
		protected void onPostExecute(UpdateTaskStatusResponse response) {
			if (updatingStateDialog.isShowing()) {
				updatingStateDialog.dismiss();
			}
			if (!isFinishing()) {
				// Only SUCESSFULL counts as success. The local state is changed and saved only after
				// the server accepts it; anything else shows the error dialog.
				if(response != null && response.result == UpdateTaskStatusResponse.SUCESSFULL){
					task.setState(state);
					taskManager.saveTask(task);
					// The alarm is set only for accepted tasks that have a due date. Other states
					// and unset dates schedule nothing.
					if (task.getState() == Task.state_acepted && task.getDueDate() != Task.unSetDueDate) {
						taskManager.setDueDateAlarm(task,task.getDueDate());
					}
					adapter.notifyDataSetChanged();
				}else{
					showDialog(update_state_error_dialog);
				}
			}
		}

	}

	/**
	 * Called from the adapter and the detail popup with a list position. No request is made when
	 * the task already has the requested state.
	 */
	public void onStateChange(int state, int position) {
		Log.i("state_at_positon", position + "");
		Task task = adapter.getTasks().get(position);
		if (task.getState() != state) {
			UpdateStateTask updateTaks = new UpdateStateTask(task,state);
			updateTaks.execute();
		}
	}

	/**
	 * Sort and filter choices from the popups are applied to the existing adapter. They are
	 * ignored if no adapter has been built.
	 */
	public void onSortChange(int sort) {
		if(adapter != null){
			adapter.sortTasks(sort);
		}
	}

	public void onFilter(int filter) {
		if(adapter != null){
			adapter.filterTasks(filter);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.tasks);
	}
	
}
