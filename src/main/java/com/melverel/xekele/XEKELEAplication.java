/*
 * Process-wide Application that holds shared static state and turns stored user settings into
 * typed values for the rest of the app. onCreate fills the static fields (device id, context,
 * offline message manager, server) and registers this object as a preference listener. After that,
 * a change to the task or location interval setting reschedules its alarm at once, and a change to
 * the server setting refreshes the static server. scheduleServices arms all repeating broadcast
 * alarms, and the latest known app update is kept in preferences under fixed keys.
 */
package com.melverel.xekele;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.melverel.xekele.agent.OfflineMessagesMannager;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.response.ApplicationUpdate;
import com.melverel.xekele.services.AppUpdatesPoller;
import com.melverel.xekele.services.ContactsLocationService;
import com.melverel.xekele.services.ContactsLocationsPoller;
import com.melverel.xekele.services.LocationPoller;
import com.melverel.xekele.tasks.downloadTaskPoller;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;

import java.util.Locale;

public class XEKELEAplication extends Application  implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Created once in onCreate, so it is null until the Application has been created.
	 */
	public static OfflineMessagesMannager offlineMsgManager;
	/**
	 * Set in onCreate; every instance getter resolves its preference key through this context, so
	 * those getters only work after onCreate has run.
	 */
	private static Context ctn;
	/**
	 * Cached copy of getXekeleServer(), taken in onCreate and refreshed in
	 * onSharedPreferenceChanged whenever the server setting changes.
	 */
	public static String server;
	public static final String Persist_Conv_Day = "days_persist_settings";
	private static final String secret_key = "YOUR_SECRET_KEY";
	private SharedPreferences preferences;
	/**
	 * Device id read in onCreate; getImei returns null before then.
	 */
	private static String imei;


	@Override
	public void onCreate() {

		super.onCreate();

		TelephonyManager tel_manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		imei = tel_manager.getDeviceId();	

		// ctn and preferences must be set before getXekeleServer below, because it reads its key
		// through ctn and its value from preferences.
		XEKELEAplication.ctn = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);	
		offlineMsgManager = new OfflineMessagesMannager(getApplicationContext());
		ContactManager.getInstance();
		ProfileMannager pMngr = new ProfileMannager(this);
		Tecnico p = pMngr.getProfile();
		// Contacts are loaded here only when a profile is stored; BootIntentReceiver makes the
		// same check before calling loadContacts.
		if(p != null)
			loadContacts(p);
		server = getXekeleServer();		

	}

	public static String getImei(){

		return imei;

	}

	public static Context getContext() 
	{
		return ctn;
	}

	/**
	 * Always returns the fixed text "5000"; no preference is read.
	 */
	public static String getContactsUpdateTime()
	{
		return String.valueOf(5000);
	}

	/**
	 * Reads the interval in minutes as text (default "10") and converts it to milliseconds, e.g.
	 * 10 * 60 * 1000 = 600000. A non-numeric value throws NumberFormatException, and values above
	 * 35791 minutes overflow int.
	 */
	public  int  updateLocationPeriod(){

		int result = Integer.valueOf(preferences.getString(ctn.getResources().
				getString(R.string.get_location_interval_key), "10"))*60*1000;	
		Log.i(XEKELEAplication.class.getSimpleName() + ":updateLocationPeriod-",""+result);
		return result;
	}


	/**
	 * Same conversion as updateLocationPeriod with a default of "5" minutes, giving 5 * 60 * 1000
	 * = 300000 ms; used as the repeat interval of the task download alarm.
	 */
	public  int  downloadTasksPeriod(){

		int result = Integer.valueOf(preferences.getString(ctn.getResources().
				getString(R.string.download_task_interval_key), "5"))*60*1000;
		Log.i(XEKELEAplication.class.getSimpleName() + ":downloadTasksPeriod-",""+result);
		return result;

	}

	/**
	 * Returns the stored day count as it is, default 7; unlike the interval getters, it is not
	 * converted to milliseconds.
	 */
	public int PersistConversationDays(){

		return Integer.valueOf( preferences.getString(ctn.getResources().getString(R.string.save_conversacion_days_key), "7"));		

	}

	public int DueDateExpireDays(){

		int result = Integer.valueOf( preferences.getString(ctn.getResources().getString(R.string.expire_due_dates_key), "7"));
		Log.i(XEKELEAplication.class.getSimpleName() + ":DueDateExpireDays-",""+result);
		return result;

	}

	/**
	 * Falls back to the system notification sound URI when no ringtone is stored. If parsing
	 * throws, the error is logged and null is returned, so callers must handle null.
	 */
	public Uri getNewMessageRingtone(){

		String uri_ringtone = preferences.getString (ctn.getResources().getString(R.string.new_message_ringtone_key), "content://settings/system/notification_sound");
		Uri uriRingTone = null;

		try{

			uriRingTone = Uri.parse(uri_ringtone);

		}catch(Exception e){

			Log.e(XEKELEAplication.class.getSimpleName(), e.toString());		
		}

		return uriRingTone;

	}

	/**
	 * Same lookup and null-on-failure behaviour as getNewMessageRingtone, but under the task
	 * ringtone key.
	 */
	public Uri getNewTasksRingtone(){

		String uri_ringtone = preferences.getString (ctn.getResources().getString(R.string.new_tasks_ringtone_key), "content://settings/system/notification_sound");
		Uri uriRingTone = null;

		try{

			uriRingTone = Uri.parse(uri_ringtone);

		}catch(Exception e){

			Log.e(XEKELEAplication.class.getSimpleName(), e.toString());		
		}

		return uriRingTone;

	}

	public boolean  showTaskDatesInEuropeanFormat(){

		return  preferences.getBoolean(ctn.getResources().getString(R.string.task_date_format_key), false);

	}

	/**
	 * Location reporting is on by default: this returns true until the setting is turned off.
	 */
	public boolean reportMyLocation(){

		return preferences.getBoolean(ctn.getResources().
				getString(R.string.report_location_key), true);

	}

	public String getGooglePlayLink(){

		return "http://play.google.com/store/apps/details?id=com.melverel.xekele";

	}

	/**
	 * Maps the device locale to one of five supported language codes; any other language, e.g.
	 * "de", falls back to "en".
	 */
	public String getLanguage(){

		String lang = Locale.getDefault().getLanguage();

		if("es".equals(lang))
			return "es";
		else if("fr".equals(lang))
			return "fr";
		else if("pt".equals(lang))
			return "pt";
		else if("zh".equals(lang))
			return "zh";
		else
			return "en";

	}

	/**
	 * Looks up this package's versionCode; if the lookup fails, the stack trace is printed and 100
	 * is returned.
	 */
	public int getVersionCode(){

		PackageManager manager = getPackageManager();
		int _versionCode = 100;
		try 
		{
			PackageInfo info = manager.getPackageInfo(
					"com.melverel.xekele", 0);
			_versionCode = info.versionCode;

		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		return _versionCode;	
	}

	/**
	 * Works like getVersionCode but for versionName, falling back to "1.0.0".
	 */
	public String getVersionName(){

		PackageManager manager = getPackageManager();
		String _versionName = "1.0.0";
		try 
		{
			PackageInfo info = manager.getPackageInfo("com.melverel.xekele", 0);
			_versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		return _versionName;	

	}

	/**
	 * True only when an update is stored and its code is higher than the installed one, e.g.
	 * stored 12 against installed 10; equal codes give false.
	 */
	public boolean hasPendingUpdate(){

		ApplicationUpdate latestUpdate = getLatestUpdate();
		return ((latestUpdate != null) && (latestUpdate.getCode() > getVersionCode()));
	}

	/**
	 * Rebuilds the update saved by setLatestUpdate. A "code" of -1, or no "code" at all, means
	 * nothing is stored, and null is returned.
	 */
	public ApplicationUpdate getLatestUpdate(){

		ApplicationUpdate result = null;

		int  code = preferences.getInt("code", -1);
		if(code != -1){		
			String name = preferences.getString("name", null);
			String description = preferences.getString("description", null);
			String url = preferences.getString("url", null);
			String date = preferences.getString("date", null);		

			result = new ApplicationUpdate();
			result.setCode(code);
			result.setName(name);
			result.setDescription(description);
			result.setUrl(url);
			result.setDate(date);		
		}				

		return result;
	}

	/**
	 * Writes all five fields under the same keys that getLatestUpdate reads. commit writes
	 * synchronously, so a getLatestUpdate call right after sees the new values. update must not be
	 * null.
	 */
	public void setLatestUpdate(ApplicationUpdate update){	
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("code", update.getCode());
		editor.putString("name", update.getName());
		editor.putString("description", update.getDescription());
		editor.putString("url", update.getUrl());
		editor.putString("date", update.getDate());
		editor.commit();	
	}


	/**
	 * Stored under "company_code"; getCompanyCode returns null before any save and after
	 * removeCompanyCode.
	 */
	public void saveCompanyCode(String company_code){		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("company_code", company_code);
		editor.commit();
	}

	public void removeCompanyCode(){

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("company_code");
		editor.commit();

	}

	public String getCompanyCode(){

		return  preferences.getString("company_code", null); 
	}

	/**
	 * Defaults to "network" when no provider has been chosen.
	 */
	public String getLocationProvider(){

		return preferences.getString(ctn.getResources().getString(R.string.location_provider_key), "network");

	}

	/**
	 * Read fresh on every call, while the static server field holds the copy taken at onCreate or
	 * at the last change of this setting.
	 */
	public String getXekeleServer(){
		return preferences.getString(ctn.getResources().getString(R.string.xekele_server_key), "http://api.tracker.example/api/index");

	}

	public String getDestinationsServer(){
		return preferences.getString(ctn.getResources().getString(R.string.destination_server_key), "http://api.tracker.example/api/index");

	}

	public static String getSecretKey(){

		return "YOUR_SECRET_KEY";
	}

	public String getCompanyUrl(){

		return "http://www.tracker.example";

	}

	/**
	 * The size is stored as text (default "800") and parsed to int; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getUploadImageSize(){

		String imgSize =  preferences.getString(ctn.getResources().getString(R.string.upload_photos_key), "800");		
		return Integer.valueOf(imgSize);
	}

	/**
	 * Same parsing as getUploadImageSize, with a default of "70".
	 */
	public int getUploadImageQuality(){		
		String imgQuality =  preferences.getString(ctn.getResources().getString(R.string.upload_photos_quality_key), "70");
		return Integer.valueOf(imgQuality);
	}
	public static String getDestinationPhotosBaseUrl(){
		return "http://www.tracker.example:6401/";
	}

	/**
	 * Runs for every preference change, but keys are compared with resource strings, so only the
	 * three branches below have any effect. Rescheduling reuses the same target class and request
	 * code 0, so AlarmManager replaces the existing alarm rather than adding another. The new
	 * alarm fires at once, not after the delay used in scheduleServices.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{

		Resources res = ctn.getResources();

		AlarmManager aMngr = (AlarmManager) ctn.getSystemService(Context.ALARM_SERVICE);


		if (key.equals(res.getString(R.string.download_task_interval_key)))
		{

			Intent downlLoadTasksServIntent = new Intent (ctn, downloadTaskPoller.class);
			PendingIntent taskPendingIntent =  PendingIntent.getBroadcast(ctn, 0,downlLoadTasksServIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
			aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), downloadTasksPeriod(), taskPendingIntent);

		}
		else if (key.equals(res.getString(R.string.get_location_interval_key)))
		{

			Intent locPollServIntent = new Intent (ctn, LocationPoller.class);   	    	
			PendingIntent locPendingIntent =  PendingIntent.getBroadcast(ctn, 0,locPollServIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), updateLocationPeriod(), locPendingIntent);

			// A location interval change also re-arms this alarm to start one minute from now and
			// repeat every minute; the new interval value is not used for it.
			Intent updatecontactLocIntentt = new Intent (ctn, ContactsLocationService.class);   	    	
			PendingIntent updatecontactLocPendingIntent =  PendingIntent.getBroadcast(ctn, 0,updatecontactLocIntentt, PendingIntent.FLAG_UPDATE_CURRENT);
			aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, updatecontactLocPendingIntent);

		}	
		else if (key.equals(res.getString(R.string.xekele_server_key)))
		{

			// Keeps the static field in step with the stored setting, so code reading server sees
			// the new value without calling the getter.
			server = getXekeleServer();

		}

	}

	/**
	 * Arms four repeating wake-up alarms, timed from elapsed time since boot. Location polling and
	 * task download first fire after 30 s and then repeat at their preference intervals; update
	 * polling fires after 15 min (900000 ms) and then every half day; contacts location polling
	 * fires after 30 s and then every 10 min (600000 ms). Calling this again replaces these
	 * alarms, because each PendingIntent matches the earlier one.
	 */
	public void scheduleServices(){

		AlarmManager aMngr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent locPollServIntent = new Intent (ctn, LocationPoller.class);   	    	
		PendingIntent locPendingIntent =  PendingIntent.getBroadcast(ctn, 0,locPollServIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, updateLocationPeriod(), locPendingIntent);

		Intent downlLoadTasksServIntent = new Intent (ctn, downloadTaskPoller.class);   	    	
		PendingIntent taskPendingIntent =  PendingIntent.getBroadcast(ctn, 0,downlLoadTasksServIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, downloadTasksPeriod(), taskPendingIntent);

		Intent updatesIntent = new Intent (ctn, AppUpdatesPoller.class);   	    	
		PendingIntent updatesPendingIntent =  PendingIntent.getBroadcast(ctn, 0,updatesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 900000, AlarmManager.INTERVAL_HALF_DAY, updatesPendingIntent);

		long TenMinutesInMills = 10 * 60 * 1000; 
		Intent contactsLocationPollerIntent = new Intent (ctn, ContactsLocationsPoller.class);   	    	
		PendingIntent contactsLocationPollerPendindIntent =  PendingIntent.getBroadcast(ctn, 0,contactsLocationPollerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		aMngr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, TenMinutesInMills, contactsLocationPollerPendindIntent);

	}

	/**
	 * The user's own contact, built from the profile phone with separators stripped, is added only
	 * when none exists, and phone contacts are read only when the list is empty. This lets both
	 * onCreate and BootIntentReceiver call it without adding the same entries again.
	 */
	public void loadContacts(Tecnico tec){
		if(ContactManager.getInstance().getMyContact()  == null)
			ContactManager.getInstance().addMyContact(PhoneNumberUtils.stripSeparators(tec.getPhone()));
		if(ContactManager.getInstance().getAllContacts().isEmpty())
			ContactManager.getInstance().readPhoneContacts(this);
	}
}
