/*
 * Shows one task and lets the user change its due date and notes. onCreate takes the task from the
 * retained instance or loads it by id. inicializar fills the views and wires the listeners. A
 * picked due date arrives through onDueDateChange and is held in tempDueDate until Save. Save
 * compares the notes and date with the task, stores any changes locally, sends them to the server
 * in background tasks, sets an alarm when needed, and returns the position, due date and notes as
 * the result.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.AddTaskNoteResponse;
import com.melverel.xekele.response.ChangeTaskDueDateResponse;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.widget.CustomDueDatePopup;
import com.melverel.xekele.ui.widget.DueDatePopup;
import com.melverel.xekele.util.DateFormatHelper;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.Calendar;

public class TaskDetailActivity extends Activity implements DueDatePopup.onDueDateChangeListener{

	public static final String TAG = "TaskDetailActivity";
	public static final String Action_Save = "com.melverel.xekele.ui.TaskDetailActivity.save";
	public static final String Action_Cancel = "com.melverel.xekele.ui.TaskDetailActivity.cancel";
	/**
	 * These keys serve the launch intent, the result intent and the saved state alike.
	 */
	public static final String Task_Id = "id"; 
	public static final String Task_List_Position = "position";  
	public static final String Task_Due_date = "dueDate";  
	public static final String Task_Notes = "notes";
	/**
	 * Keys used only in saved state, to rebuild the due-date popups and the custom popup's fields.
	 */
	private static final String Popup = "popup";
	private static final String CustomPopup = "customPopup";
	private static final String CustomPopupYear = "customPopupYear";
	private static final String CustomPopupMonth = "customPopupMonth"; 
	private static final String CustomPopupDay = "customPopupDay"; 
	private static final String CustomPopupHour = "customPopupHour";
	private static final String CustomPopupMinutes = "customPopupMinutes";
	
	private EditText edtDestiny;
	private EditText edtNotes;
	private TextView lblPriority;
	private CheckBox chBoxDueDate;
	private CheckBox chBoxNotes;
	private Button btnDueDate;
	private Button btnSave;
	private Task mTask;
	private int taskId;
	private int mPosition;
	private ViewGroup root;
	/**
	 * popup is set when the due-date button is tapped or when a shown popup is restored;
	 * customPopup comes from popup.
	 */
	private DueDatePopup popup = null;
	private CustomDueDatePopup customPopup = null;
	/**
	 * tempDueDate starts as the task's due date in inicializar, changes only through
	 * onDueDateChange or restore, and is compared with the task on Save.
	 */
	private long tempDueDate;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
        root = (ViewGroup)findViewById(R.id.layout_root);
        edtDestiny = (EditText)findViewById(R.id.edt_destiny);
        edtNotes = (EditText)findViewById(R.id.edt_notes);
        lblPriority = (TextView)findViewById(R.id.lbl_priority);
        chBoxDueDate = (CheckBox)findViewById(R.id.chbox_due_date);
        chBoxNotes = (CheckBox)findViewById(R.id.chbox_notes);
        btnDueDate = (Button)findViewById(R.id.btn_due_date);
        btnSave = (Button)findViewById(R.id.btn_save);
        
        // After a configuration change, the retained Task is used instead of reloading it from
        // storage.
        Task data = (Task)getLastNonConfigurationInstance();
        Bundle bundle = getIntent().getExtras();
        // The position is echoed back in the result so the caller can update the matching list
        // row.
        mPosition = bundle.getInt(Task_List_Position);
        if (data!=null) {        	
        	mTask = data;        	
        } else {
        	taskId = bundle.getInt(Task_Id);
        	loadTask(taskId);
        }
        
        // With a null task, inicializar leaves the views unfilled and attaches no listeners, so
        // Save does nothing.
        inicializar();        
        
    }
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// save task id from activity launch
		savedInstanceState.putInt(Task_Id, taskId);  
		savedInstanceState.putInt(Task_List_Position, mPosition);
		savedInstanceState.putLong(Task_Due_date, tempDueDate);
		// Besides the picked due date, only flags and the custom popup's fields are saved; the
		// popups themselves are rebuilt on restore.
		if (popup!=null) {
			// customPopup is refreshed from popup because the custom popup is opened from inside
			// popup.
			customPopup = popup.getCustomDueDatePopup();
			if (popup.isShowing()) {
				savedInstanceState.putBoolean(Popup, true);
			}
			if (customPopup!=null && customPopup.isShowing()) {				
				savedInstanceState.putBoolean(CustomPopup, true);
				savedInstanceState.putInt(CustomPopupYear, customPopup.getYear());
				savedInstanceState.putInt(CustomPopupMonth, customPopup.getMonth());
				savedInstanceState.putInt(CustomPopupDay, customPopup.getDayOfMonth());
				savedInstanceState.putInt(CustomPopupHour, customPopup.getHour());
				savedInstanceState.putInt(CustomPopupMinutes, customPopup.getMinutes());
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A due date picked and not yet saved is kept, as the typed notes are.
		if (savedInstanceState.getLong(Task_Due_date, tempDueDate) != tempDueDate) {
			tempDueDate = savedInstanceState.getLong(Task_Due_date);
			btnDueDate.setText(DateFormatHelper.getDate(tempDueDate, ((XEKELEAplication)getApplicationContext()).showTaskDatesInEuropeanFormat()));
		}
		if (savedInstanceState.getBoolean(Popup, false)) {
			// Showing is deferred with root.post until the view hierarchy is attached, since a
			// popup anchored to root needs it.
			root.post(new Runnable() {				
				@Override
				public void run() {
					popup = new DueDatePopup(TaskDetailActivity.this, root);
					popup.setOnDueDateListener(TaskDetailActivity.this);
					popup.show();
				}
			});
		}
		// Relies on the earlier posted runnable having already created popup, because runnables
		// posted to one view run in the order they were posted.
		if (savedInstanceState.getBoolean(CustomPopup, false)) {
			int year = savedInstanceState.getInt(CustomPopupYear);
			int month = savedInstanceState.getInt(CustomPopupMonth);
			int dayOfMonth = savedInstanceState.getInt(CustomPopupDay);
			int hour = savedInstanceState.getInt(CustomPopupHour);
			int minutes = savedInstanceState.getInt(CustomPopupMinutes);
			root.post(new Runnable() {				
				@Override
				public void run() {
					customPopup = popup.launchCustomDueDatePopup(year, month, dayOfMonth, hour, minutes);				
				}
			});
		}
	}
		
	@Override
	public Task onRetainNonConfigurationInstance() {
		// The task is retained as stored; typed notes survive rotation in the notes field itself,
		// so Save still sees them as new. mTask is null when the task was not found.
		return mTask;
	}

	private void inicializar() {
    	// A task that was not found leaves every field at its layout default.
    	if (mTask!=null) {
        	edtDestiny.setText(mTask.getdestinyId()+" - "+mTask.getAddress());
        	
        	tempDueDate = mTask.getDueDate();
        	// Task.unSetDueDate is the marker for no date and shows the "unset" label instead of a
        	// formatted date.
        	if (mTask.getDueDate()==Task.unSetDueDate) {
        		btnDueDate.setText(getString(R.string.unset_due_date));
        	} else {
        		btnDueDate.setText(DateFormatHelper.getDate(mTask.getDueDate(), ((XEKELEAplication)getApplicationContext()).showTaskDatesInEuropeanFormat()));
        	}
        	
        	// Each known priority sets its own icon and label; any other value shows a fixed text
        	// without an icon.
        	switch (mTask.getPriority()) {
    		case Task.priority_low:
    			lblPriority.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_priority_low));
    			lblPriority.setText(getString(R.string.low));
    			break;
    		case Task.priority_medium:
    			lblPriority.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_priority_medium));
    			lblPriority.setText(getString(R.string.medium));
    			break;
    		case Task.priority_high:
    			lblPriority.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_priority_high));
    			lblPriority.setText(getString(R.string.high));
    			break;
    		case Task.priority_vip:
    			lblPriority.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_priority_vip));
    			lblPriority.setText(getString(R.string.vip));
    			break;
    		default:
    			lblPriority.setText(getResources().getString(R.string.priority)+": "+"Sin prioridad");
    			break;
    		}    
        	asignarEventos();
    	}
    }
	
	private void loadTask(int id) {
		TaskMannager mTaskMannager = new TaskMannager(this);	
		// getTask's result is stored as is; a null result leaves mTask null for the rest of the
		// screen.
		mTask = mTaskMannager.getTask(id);
	}
	
	private void asignarEventos() {		
		// The checkboxes only show or hide their views; Save still reads the notes field and
		// tempDueDate whether they are checked or not.
		chBoxDueDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				if (isChecked) {
					btnDueDate.setVisibility(View.VISIBLE);
				} else {
					btnDueDate.setVisibility(View.GONE);
				}								
			}
		});
		
		chBoxNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				if (isChecked) {
					edtNotes.setVisibility(View.VISIBLE);
				} else {
					edtNotes.setVisibility(View.GONE);
				}				
			}
		});
		
		btnDueDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap, and its pick comes back through
				// onDueDateChange.
				popup = new DueDatePopup(TaskDetailActivity.this, root);
				popup.setOnDueDateListener(TaskDetailActivity.this);
				popup.show();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				try {
					TaskMannager taskMannager = new TaskMannager(TaskDetailActivity.this);					
					String notes =  edtNotes.getText().toString();
					// An empty field never clears a stored comment. A note is saved and sent only
					// when it is non-empty and differs from the current comment.
					if (notes.length()>0) {
						if (!notes.equals(mTask.getComment())) {
							mTask.setComment(notes);
							// The note is stored locally first, then sent to the server on a
							// background thread by AddNote2Task.
							taskMannager.addTaskNote(mTask.getId(), notes);
							AddNote2Task addNote = new AddNote2Task();
							addNote.execute(mTask);
						}						
					}					
					// A changed date is saved locally and sent to the server. An alarm is set only
					// for an accepted task that still has a date.
					if (tempDueDate!=mTask.getDueDate()) {
						mTask.setDueDate(tempDueDate);
						taskMannager.saveTaskDueDate(mTask.getId(), tempDueDate);
						ChangeTaskDueDateOnServer changeDueDateTask = new ChangeTaskDueDateOnServer();
						changeDueDateTask.execute(mTask);
						if (mTask.getState()==Task.state_acepted) {
							if (mTask.getDueDate()!=Task.unSetDueDate) {
								taskMannager.setDueDateAlarm(mTask, mTask.getDueDate());
							}
						}
					}
					
					// The result carries the position plus the task's due date and comment after
					// any changes, which the caller reads under the same keys.
					Intent intent = new Intent();
					intent.putExtra(TaskDetailActivity.Task_List_Position, mPosition);
					intent.putExtra(TaskDetailActivity.Task_Due_date, mTask.getDueDate());
					intent.putExtra(TaskDetailActivity.Task_Notes, mTask.getComment());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}catch (Exception e) {
					Log.e(TAG, e.toString());
				}				
			}
		});
	}
	
	/**
	 * The comment is read from the task on the background thread, after Save has already set it.
	 */
	class AddNote2Task extends AsyncTask<Task, Void, AddTaskNoteResponse>{
		@Override
		protected AddTaskNoteResponse doInBackground(Task... params) {
			Task task = params[0];
			String imei = XEKELEAplication.getImei();
			return XEKELEWebService.addTaskNote(imei, task.getId(), task.getComment());		
		}
	}
	
	class ChangeTaskDueDateOnServer extends AsyncTask<Task, Void, ChangeTaskDueDateResponse>{  
		@Override
		protected ChangeTaskDueDateResponse doInBackground(Task... params) {
			Task task = params[0];
			String imei = XEKELEAplication.getImei();
			return XEKELEWebService.changeTaskDueDate(imei, task.getId(), task.getDueDate());
		}   	   
	}

	/**
	 * Calendar.getInstance starts from the current time, and seconds and milliseconds are never
	 * reset. Picking 14:30 at 10:05:42.123 therefore gives 14:30:42.123. Month is zero-based, as
	 * Calendar expects.
	 */
	@Override
	public void onDueDateChange(int year, int month, int dayOfMonth,
			int hourOfDay, int minutes) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minutes);
		
		tempDueDate = calendar.getTimeInMillis();
		
		// The button shows the picked date in the format chosen by the European-format setting.
		btnDueDate.setText(DateFormatHelper.getDate(tempDueDate, ((XEKELEAplication)getApplicationContext()).showTaskDatesInEuropeanFormat()));
	}
	
}
