/*
 * Preference screen for photo upload size and quality, with a footer of two buttons that start
 * background tasks: one syncs contacts with the server and one refreshes the stored licence id.
 * Both tasks take the value from XEKELEAplication.getImei() as their only parameter. Each task
 * shows a non-cancelable spinner through showDialog and onCreateDialog, then dismisses it when it
 * ends. Input filters limit what can be typed into the two text preferences. A shared-preference
 * listener puts a default back when either value is saved empty.
 */
package com.melverel.xekele.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.CheckUserLicenceResponse;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.webservice.XEKELEWebService;

public class LOCPrefenrencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Dialog ids that onCreateDialog switches on and that the tasks pass to showDialog.
	 */
	private final int synchronizing_dialogs=0;
	private final int validating_licence_dialog=1;
	/**
	 * Set only when onCreateDialog builds the sync dialog, so the sync task can dismiss that
	 * instance directly.
	 */
	private ProgressDialog synchronizingDialog=null; 

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Agregar el footer
        View footer=getLayoutInflater().inflate(R.layout.contacts_pref_layout, null);
        Button btnSynchContacts=(Button)footer.findViewById(R.id.btn_synchronize_contacts);
        btnSynchContacts.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				synchronizeContactsTasks sync=new synchronizeContactsTasks();
				sync.execute(XEKELEAplication.getImei());				
			}
		});
        
        Button btnValidatelicence=(Button)footer.findViewById(R.id.btn_validate_licence);
        btnValidatelicence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ValidateLicenceTask validateLicenceTask=new ValidateLicenceTask();
				validateLicenceTask.execute(new String[]{XEKELEAplication.getImei()});				
			}
		});
        // The footer is added before the preferences are loaded, because older ListView versions
        // accept footers only before an adapter is set.
        getListView().addFooterView(footer,null,true);
 
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.prefs);
        
        EditTextPreference ImagesizePref=(EditTextPreference) findPreference(getString(R.string.upload_photos_key));
        // Returning null keeps the edit and returning the replaced text undoes it. Only text that
        // would read as a positive int without a leading "0", or an emptied field, is accepted.
        ImagesizePref.getEditText().setFilters(new InputFilter[]{ new InputFilter(){
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
						// Defaults to the span of the current text that the edit would replace, so
						// returning it restores the old text.
						CharSequence s=dest.subSequence(dstart, dend);
						// Builds the text as the edit would leave it. For example, typing "0"
						// after "80" gives "800", which is accepted, while typing it before gives
						// "080", which is rejected for its leading zero even though it parses.
						String text=dest.subSequence(0, dstart)+source.subSequence(start, end).toString()+dest.subSequence(dend, dest.length());
					try {
						int input=Integer.parseInt(text);
						if(input>0 && text.charAt(0)!='0'){
							s=null;
						}
					} catch (NumberFormatException e) {					
						// Reached for empty text and for text that is not a number or too large
						// for an int, such as "9999999999". Only the empty case is let through,
						// and onSharedPreferenceChanged later refills it.
						if(text.length()==0) s=null;
					} 
					return s;
				}         
        	}});
        
        EditTextPreference ImageQualityPref=(EditTextPreference) findPreference(getString(R.string.upload_photos_quality_key));
		ImageQualityPref.getEditText().setFilters(new InputFilter[]{
				new InputFilter(){
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend) {
						// On rejection the filter returns "", which drops the typed characters. A
						// deletion still takes effect, so the field can be emptied, for example by
						// deleting the last digit of "7".
						String s="";
						try {							
							// Keeps quality in 0..100, read from the text as the edit leaves it. For
							// example, "10" followed by "1" gives 101 and is dropped.
							int input=Integer.parseInt(dest.subSequence(0, dstart)+source.subSequence(start, end).toString()+dest.subSequence(dend, dest.length()));
							if(input<=100 && input>=0){
								s=null;
							}
						} catch (NumberFormatException nfe) { }
						return s;
					}					
				}
			});
        
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        // Lets onSharedPreferenceChanged refill emptied values after the editor saves them.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int which){
		// Unknown ids fall through and return null.
		ProgressDialog progressDialog=null;
		switch (which) {
		case synchronizing_dialogs:
			synchronizingDialog=new ProgressDialog(this);
			progressDialog=synchronizingDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.synchronizing_contacts_messages));
			progressDialog.setCancelable(false);
			break;
		case validating_licence_dialog:
			progressDialog=new ProgressDialog(this);			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.validating_licencia_message));
			progressDialog.setCancelable(false);
			break;
		}
		return progressDialog;
	}

	class synchronizeContactsTasks extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {	
			// Runs on the UI thread, so the spinner is up before the background work starts.
			showDialog(synchronizing_dialogs);
			super.onPreExecute();			
		}

		@Override
		protected Void doInBackground(String... params) {			
			String imei=params[0];
			ProfileMannager pMannager=new ProfileMannager(LOCPrefenrencesActivity.this);
			pMannager.synchronizeContactsWidthServer(imei);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {				
			// The null check covers the case where the dialog field was never assigned.
			if(synchronizingDialog!=null && synchronizingDialog.isShowing()){
				synchronizingDialog.dismiss();
			}				
			super.onPostExecute(result);
		}		
	}
	
	class ValidateLicenceTask extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute() {			
		   showDialog(validating_licence_dialog);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... params) {
			String imei=params[0];
			ProfileMannager pMannager=new ProfileMannager(LOCPrefenrencesActivity.this);
			Tecnico profile=pMannager.getProfile();
			// The licence is only looked up when a stored profile exists. A null response leaves
			// the profile unchanged.
			if(profile!=null){
				CheckUserLicenceResponse response=XEKELEWebService.getUserlicence(imei);
				if(response!=null){
					int licence_id=response.getResult();
					profile.setLicenceId(licence_id);
					pMannager.saveProfile(profile);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			
			// Dismissal is skipped while the activity is finishing.
			if(!isFinishing()){
				dismissDialog(validating_licence_dialog);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys are compared against the string resources used in prefs.
		if(key.equals(getString(R.string.upload_photos_key))){
	    	String value=sharedPreferences.getString(getString(R.string.upload_photos_key), "");
	    	if(value==null || value.length()==0){
	    		EditTextPreference pref=(EditTextPreference) findPreference(key);
	    		// setText saves the value, so this listener fires again with "800". That value is
	    		// not empty, so the second call does nothing.
	    		pref.setText("800");
	    	}
	    }else if(key.equals( getString(R.string.upload_photos_quality_key))){
	    	String value=sharedPreferences.getString(getString(R.string.upload_photos_quality_key), "");
	    	if(value==null || value.length()==0){
	    		EditTextPreference pref=(EditTextPreference) findPreference(key);
	    		// Same pattern as the size default: the saved "70" triggers one more call that
	    		// changes nothing.
	    		pref.setText("70");
	    	}
	    }
		
	}

}
