/*
 * Home screen of the app: a grid of buttons that each open another screen or a web page, plus a
 * bottom menu bar toggled with the menu key. onCreate wires the buttons to this activity's
 * onClick. onResume registers one receiver for three sync broadcasts, refreshes the schedules,
 * visits and destinations buttons with their unsynchronized counts, and shows or hides part of the
 * grid by the stored profile's licence id. onPause unregisters that receiver, so the counts update
 * live only while the screen is in front and are otherwise re-read on the next resume. A ringtone
 * URI returned under request code ringtonePreferencesCode is saved as the task ringtone
 * preference.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactLocation;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.schedules.ScheduleMannager;
import com.melverel.xekele.services.SchedulesVisitsRegisterService;
import com.melverel.xekele.services.SyncronizeImagesService;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.visits.VisitsMannager;

public class HomeActivity extends XekeleActivity implements android.view.View.OnClickListener{
	
	private Button btn_task;
	private Button btn_maps;
	private Button btn_planning;
	private Button btn_chat;
	private Button btn_surveys;
	private Button btn_helps;
	private Button btn_schedules;
	private Button btn_visits;
	private Button btn_destination;
	private Button btn_profile;
	
	private Button btn_menu_workout;
	private Button btn_menu_history;
	private Button btn_menu_settings;
	
	/**
	 * Bottom menu bar holding the workout, history and settings buttons; onKeyDown toggles it, and
	 * clicking any of its buttons hides it again.
	 */
	private ViewGroup menu;

	/**
	 * Request code checked in onActivityResult; the next three constants are the dialog ids
	 * handled by onCreateDialog.
	 */
	public static final int ringtonePreferencesCode = 0;
	public static final int days_settings_dialog = 1;
	public static final int performance_dialog = 2;
	public static final int slas_dialog = 3;
	
	
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        // The view lookups below run right after super.onCreate, so they rely on the layout
	        // supplied by setContentView() at the bottom of this class being in place by then.
	        super.onCreate(savedInstanceState);
	        
	        menu = (ViewGroup) findViewById(R.id.bottom_bar);
	        
	        btn_task = (Button) findViewById(R.id.home_btn_task);
	        btn_task.setOnClickListener(this);
	        btn_maps = (Button) findViewById(R.id.home_btn_map);
	        btn_maps.setOnClickListener(this);
	        btn_planning = (Button) findViewById(R.id.home_btn_plannnig);	        
	        btn_planning.setOnClickListener(this);
	        btn_chat = (Button) findViewById(R.id.home_btn_chat);
	        btn_chat.setOnClickListener(this);
	        btn_helps = (Button) findViewById(R.id.home_btn_helps);
	        btn_helps.setOnClickListener(this);
	        btn_schedules = (Button) findViewById(R.id.home_btn_schedules);
	        btn_schedules.setOnClickListener(this);
	        btn_visits = (Button) findViewById(R.id.home_btn_visits);
	        btn_visits.setOnClickListener(this);
	        btn_surveys = (Button) findViewById(R.id.home_btn_surveys);
	        btn_surveys.setOnClickListener(this);
	        btn_profile =(Button) findViewById(R.id.home_btn_profile);	        
	        btn_profile.setOnClickListener(this);
	        btn_destination = (Button) findViewById(R.id.home_btn_destinations);		
	        btn_destination.setOnClickListener(this);
	        // The SLA and performance buttons are not kept in fields because nothing changes them
	        // after this wiring.
	        findViewById(R.id.home_btn_slas).setOnClickListener(this);
	        findViewById(R.id.home_btn_performance).setOnClickListener(this);
	        
	        btn_menu_workout = (Button) findViewById(R.id.menu_btn_workout);
	        btn_menu_workout.setOnClickListener(this);
	        btn_menu_history = (Button) findViewById(R.id.menu_btn_history);
	        btn_menu_history.setOnClickListener(this);
	        btn_menu_settings = (Button) findViewById(R.id.menu_btn_setting);
	        btn_menu_settings.setOnClickListener(this);
	        
	        // actionButton is inherited and may be absent. When it is present, it becomes an
	        // overflow icon that opens the preferences screen, the same target as the settings
	        // entry of the bottom menu.
	        if (actionButton != null ) {
	        	actionButton.setVisibility(View.VISIBLE);
	        	actionButton.setImageDrawable(
	        			getResources().getDrawable(R.drawable.ic_overflow_menu_selector));
	        	actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent=new Intent(HomeActivity.this, LOCPrefenrencesActivity.class);
						startActivity(intent);
					}
				});
	        }
	}

	/**
	 * Licence id 1 makes seven buttons and the three row containers VISIBLE; any other id sets
	 * them GONE, so they take no space. The schedules, surveys, profile, SLA and performance
	 * buttons are never touched here and keep their layout visibility. The rows are looked up on
	 * each call and null-checked, so a layout without some of them still works.
	 */
	private void renderInterface(Tecnico profile){
		if (profile.getLicenceId()==1) {			
			btn_task.setVisibility(View.VISIBLE);
	        btn_maps.setVisibility(View.VISIBLE);
	        btn_planning.setVisibility(View.VISIBLE);	        
	        btn_chat.setVisibility(View.VISIBLE);	        
	        btn_helps.setVisibility(View.VISIBLE);	        
	        btn_visits.setVisibility(View.VISIBLE);
	        btn_destination.setVisibility(View.VISIBLE);
	        View firstRow = findViewById(R.id.firstRow);
	        if (firstRow != null) {
	        	firstRow.setVisibility(View.VISIBLE);
	        }
	        
	        View lastRow = findViewById(R.id.lastRow);
	        if (lastRow != null) {
	        	lastRow.setVisibility(View.VISIBLE);
	        }
	        
	        View secoundRow = findViewById(R.id.secondRow);
	        if (secoundRow != null) {
	        	secoundRow.setVisibility(View.VISIBLE);
	        }
		} else{
			btn_task.setVisibility(View.GONE);
	        btn_maps.setVisibility(View.GONE);
	        btn_planning.setVisibility(View.GONE);	        
	        btn_chat.setVisibility(View.GONE);	        
	        btn_helps.setVisibility(View.GONE);	        
	        btn_visits.setVisibility(View.GONE);
	        btn_destination.setVisibility(View.GONE);
	        View firstRow = findViewById(R.id.firstRow);
	        if (firstRow != null) {
	        	firstRow.setVisibility(View.GONE);
	        }
	        
	        View lastRow = findViewById(R.id.lastRow);
	        if (lastRow != null) {
	        	lastRow.setVisibility(View.GONE);
	        }
	        
	        View secoundRow = findViewById(R.id.secondRow);
	        if (secoundRow != null) {
	        	secoundRow.setVisibility(View.GONE);
	        }
		}		
	}
	
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();		
		
		// One receiver is registered for all three actions and onReceive tells them apart; the
		// single unregisterReceiver call in onPause removes it again.
		registerReceiver(broadCastReceiver,
				new IntentFilter(SchedulesVisitsRegisterService.Action_Visit_Synchornized));
		registerReceiver(broadCastReceiver,
				new IntentFilter(SchedulesVisitsRegisterService.Action_Attendance_Synchornized));
		registerReceiver(broadCastReceiver,
				new IntentFilter(SyncronizeImagesService.Action_Destination_Image_Synchornized));
		
		// Counts are re-read on every resume because broadcasts sent while the activity was paused
		// never reach the receiver.
		updateAttendancesButton();
		updateVisitsButton();
		updateDestinationsButton();
		
		ProfileMannager pMannager=new ProfileMannager(HomeActivity.this);
		Tecnico profile=pMannager.getProfile();
		
		
		// With no stored profile, the grid keeps whatever visibility it already had, which on
		// first show is the layout's own.
		if (profile!=null) {
			renderInterface(profile);
		}
	}
	
	/**
	 * Badges the visits button from the manager's unsynchronized count. With 3 pending visits, the
	 * localized format string is filled with 3 and passed through Html.fromHtml so markup in it is
	 * rendered, and the unsynchronized icon is placed on the right. With 0, the plain label is
	 * restored and the right drawable cleared. Drawables are passed in the order left, top, right,
	 * bottom.
	 */
	private void updateVisitsButton(){
		Resources res = getResources();
		int unsynchronizeVisits = VisitsMannager.getInstance().getUnsynchroniceCount(this);
		if (unsynchronizeVisits > 0) {
			btn_visits.setText(Html.fromHtml(
					String.format(getString(R.string.visits__unsynchroniced), unsynchronizeVisits)));
			btn_visits.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.ic_visits), null,
					res.getDrawable(R.drawable.ic_home_unsynchronized), null);
		} else {
			btn_visits.setText(getString(R.string.visits));
			btn_visits.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.ic_visits), null,
					null, null);
		}
	}
	
	/**
	 * Same scheme as updateVisitsButton, applied to the schedules button and counting
	 * unsynchronized attendances from ScheduleMannager.
	 */
	private void updateAttendancesButton(){
		Resources res = getResources();
		int unsynchronizeAttendances = ScheduleMannager.getInstance().getUnsynchroniceCount(this);
		if (unsynchronizeAttendances > 0) {
			btn_schedules.setText(Html.fromHtml(
				String.format(getString(R.string.schedules_unsynchroniced), unsynchronizeAttendances)));
			btn_schedules.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.ic_schedules), null,
					res.getDrawable(R.drawable.ic_home_unsynchronized), null);
		} else {
			btn_schedules.setText(getString(R.string.schedules));
			btn_schedules.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.ic_schedules), null,
					null, null);
		}
	}
	
	/**
	 * Same scheme applied to the destinations button, counting destinations that still have
	 * unsynchronized images.
	 */
	private void updateDestinationsButton(){
		Resources res = getResources();
		int unsynchronizeDstinations = UnSynchronizedImagesMannager.getInstance().
										getDestinationsCountWidthUnsynchronizeImages(this);
		if (unsynchronizeDstinations > 0) {
			btn_destination.setText(Html.fromHtml(
				String.format(getString(R.string.destinations__unsynchroniced), unsynchronizeDstinations)));
			btn_destination.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.ic_destinations), null,
					res.getDrawable(R.drawable.ic_home_unsynchronized), null);
		} else {
			btn_destination.setText(getString(R.string.destinations));
			btn_destination.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(R.drawable.ic_destinations), null,
					null, null);
		}
	}
	
	/**
	 * Routes each sync broadcast to the one button it concerns; an intent with no action or any
	 * other action is ignored. A receiver registered without a handler runs on the main thread, so
	 * it can update views directly.
	 */
	private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(
						SchedulesVisitsRegisterService.Action_Attendance_Synchornized)) {
					updateAttendancesButton();
				} else if (action.equals(
						SchedulesVisitsRegisterService.Action_Visit_Synchornized)) {
					updateVisitsButton();
				} else if (action.equals(
						SyncronizeImagesService.Action_Destination_Image_Synchornized)) {
					updateDestinationsButton();
				}
			}
		}
	};
	
	
	/**
	 * Besides days_settings_dialog, performance_dialog and slas_dialog, any other
	 * id returns null. The button listeners are empty, so pressing them only dismisses the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		  
		AlertDialog dialog;
		switch (id) {
		case days_settings_dialog:
			dialog = new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle("Escojer d\u00edas")       
		    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {            
		        public void onClick(DialogInterface dialog, int which) {
		        }
		        })     
		    .create();
			return dialog;
		case performance_dialog:
			dialog = new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.bnt_performance)
		    .setMessage(R.string.performance_message_alert_dialog)
		    .setPositiveButton(R.string.home_activity_dialogs_ok_button, new DialogInterface.OnClickListener() {            
		        public void onClick(DialogInterface dialog, int which) {
		        }
		        })     
		    .create();
			return dialog;
		case slas_dialog:
			dialog = new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.btn_slas)
		    .setMessage(R.string.slas_message_alert_dialog)
		    .setPositiveButton(R.string.home_activity_dialogs_ok_button, new DialogInterface.OnClickListener() {            
		        public void onClick(DialogInterface dialog, int which) {
		        }
		        })     
		    .create();
			return dialog;
		}
		
		return null;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for ringtonePreferencesCode is handled; a cancelled pick or any
		// other request code is ignored.
		if (requestCode ==ringtonePreferencesCode && resultCode==RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI is only logged, and the stored ringtone preference stays as it
			// was.
			if (uri != null) {
				TaskMannager taskMannager = new TaskMannager(this);
				taskMannager.setRingtonePreference(uri);
				Log.i("URI", uri.toString());
			} else {
				Log.i("URI", "null");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Acts only on the first key-down of a press (repeat count 0), so holding the menu key
	    // does not make the bar flicker. INVISIBLE rather than GONE keeps the bar's space reserved
	    // in the layout.
	    if (keyCode == KeyEvent.KEYCODE_MENU
	            && event.getRepeatCount() == 0) {
	    	if (menu.getVisibility()==View.VISIBLE) {
	    		menu.setVisibility(View.INVISIBLE);
			} else {
				menu.setVisibility(View.VISIBLE);
			}
	    }
	    // The event is always passed on, so the default menu-key handling still runs after the
	    // toggle.
	    return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume. Unregistering a receiver that is not
		// registered throws, so the two places must stay balanced.
		unregisterReceiver(broadCastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	//onclick listeners
	public void onClick(View v) {
		
		// Both values are read before the switch on every click; only the SLA and performance
		// cases use them.
		String imei = XEKELEAplication.getImei();
		String language = ((XEKELEAplication) getApplicationContext()).getLanguage();
		
		switch (v.getId()) {
		//Tareas
		case R.id.home_btn_task:
			Intent task=new Intent(this, TasksActivity.class);
			task.setAction("view_tasks");
			startActivity(task);
			break;
		//Mapa	
		case R.id.home_btn_map:
			Intent map=new Intent(this, MyMapActivity.class);
			startActivity(map);
			break;
		//Planificacion	
		case R.id.home_btn_plannnig:
			Intent planning=new Intent(this, PlanningActivity.class);
			startActivity(planning);
			break;
		//Contactos
		case R.id.home_btn_chat:
			Intent chat=new Intent(this,ContactsListActivity.class);
			startActivity(chat);
			break;
		//SLAs
		case R.id.home_btn_slas:          
            // The IMEI and language are appended as query parameters as they are. The page is
            // opened with ACTION_VIEW, so whichever app handles web links shows it.
            String slas_url= "http://www.service.example/SLA/m?imei="+imei+"&language="+language;
            Log.i("SlasUrl= ", slas_url );
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(slas_url))); 
            break;
            
		case R.id.home_btn_performance:
			String performance_url= "http://www.service.example/report/m?imei="+imei+"&language="+language;
			Log.i("PerformanceUrl= ", performance_url);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(performance_url)));
			break;
		//Helps
		case R.id.home_btn_helps:
			Intent help=new Intent(this,ApoyosActivity.class);
			startActivity(help);
			break;
			//Schedules
		case R.id.home_btn_schedules:
			Intent schedules=new Intent(this,SchedulesActivity.class);
			startActivity(schedules);
			break;
		//Visits
		case R.id.home_btn_visits:
			Intent visits=new Intent(this,VisitsActivity.class);
			startActivity(visits);
			break;
		//Profile
		case R.id.home_btn_profile:
			Intent profile=new Intent(this,UserProfileActivity.class);
		
			// set calling activity
			profile.putExtra("calling_activity", HomeActivity.class.getName());
			startActivity(profile);
			break;
		case R.id.home_btn_destinations:
			Intent destinations = new Intent(this, DestinationActivity2.class);
			startActivity(destinations);
			break;
			
		// Each bottom-menu entry hides the bar first; the history entry only hides it and opens
		// nothing.
		case R.id.menu_btn_workout:
			menu.setVisibility(View.INVISIBLE);
			Intent workout =new Intent(this, OfflineMessagesGroups.class);
			startActivity(workout);
			break;
		case R.id.menu_btn_history:
			menu.setVisibility(View.INVISIBLE);
			break;
		case R.id.menu_btn_setting:
			menu.setVisibility(View.INVISIBLE);
			Intent setting =new Intent(this, LOCPrefenrencesActivity.class);
			startActivity(setting);
			break;	
		case R.id.home_btn_surveys:
			openSurveysUrl();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the surveys web page on port 6401 of the company URL, passing ID=0, the IMEI and the
	 * last known own position. With no location, both coordinates are 0.0, and a coordinate equal
	 * to positive infinity is also replaced by 0.0. For example, latitude infinity and longitude
	 * -99.1 end the query with "&latitude=0.0&longitude=-99.1".
	 */
	private void openSurveysUrl() {
		String baseUrl = ((XEKELEAplication) getApplicationContext()).getCompanyUrl();
		String url = baseUrl + ":6401/NVG/";
		String imei = XEKELEAplication.getImei();
		ContactLocation myLoc = ContactManager.getInstance().getMyContactLocation();
		Double lat, lon;
		lat= 0.0;
		lon =0.0;
		if (myLoc != null) {
			lat = (myLoc.getLatitude()==Double.POSITIVE_INFINITY)?0.0:myLoc.getLatitude();
			lon = (myLoc.getLongitude()==Double.POSITIVE_INFINITY)?0.0:myLoc.getLongitude();
		}
		url += "?ID=0"+ "&IMEI="+ imei + "&latitude="+ lat + "&longitude="+ lon;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Marks the launched page so it is cleared from the task when the task is reset from the
		// launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// If no app can view the URL, the exception is logged and the tap does nothing instead of
		// crashing the screen.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("Surveys", e.toString());
		}
	}

	/**
	 * Layout hook for the base class; onCreate's view lookups depend on the ids in this layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.home_as_list);
	}
	
}
