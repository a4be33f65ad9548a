/*
 * Shows the splash layout with the app's font and version, then either stops on a dialog or moves
 * on to the next screen after a delay. onCreate checks two things in order: whether a certain
 * other package is installed, and whether the application reports a pending update. Each case
 * shows a managed dialog through showDialog, built in onCreateDialog, and every button on it
 * finishes the activity. Only when neither holds is a runnable posted to the shared handler. After
 * 2000 ms it picks the next screen from the stored profile and the application's company code.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.ApplicationUpdate;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;

public class SplashScreen extends Activity {

	/**
	 * Being final with constant initializers, these ids are compile-time constants, which lets
	 * onCreateDialog use them as case labels; they must stay distinct.
	 */
	private final int imei_disabled_dialog = 0;
	private final int pending_update_dialog = 1;
	private final int unsupported_version_detected_dialog = 2;
	/**
	 * Created in onCreate and read later by the delayed runnable, so it must be set before the
	 * runnable is posted.
	 */
	private ProfileMannager profileMannager;
	/**
	 * Holds the delayed routing, dropped in onDestroy so a splash left with Back starts nothing.
	 */
	private final Handler handler = new Handler();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.splash_screen);	
		
		profileMannager = new ProfileMannager(this);
		
		PackageManager pm = getPackageManager();
		
		try {	
			TextView tviewXekele = (TextView) findViewById(R.id.tviewXekele);
			// The font is applied before the version lookup, so a failed lookup still leaves the
			// styled title.
			Typeface font = Typeface.createFromAsset(getAssets(), "mvboli.ttf");
			tviewXekele.setTypeface(font);
			// The version comes from a lookup by a fixed package name. If it throws
			// NameNotFoundException, the version label keeps its layout text and startup goes on
			// to the checks below.
			PackageInfo pi = pm.getPackageInfo("com.melverel.xekele", 0);
			TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
			// app_version is a format string whose placeholder receives versionName; the result is
			// then parsed as HTML before display.
			versionNumber.setText(Html.fromHtml(String.format(getString(R.string.app_version), pi.versionName)));			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The installed-package check outranks the pending update, and both outrank routing. When
		// a dialog is shown, no delayed routing is posted, so only the dialog's buttons can leave
		// this screen.
		if (appInstalledOrNot("com.goctex.sgft")) {			
			showDialog(unsupported_version_detected_dialog);
		} else if (((XEKELEAplication)getApplicationContext()).hasPendingUpdate()) {
			showDialog(pending_update_dialog);			
		} else {			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Tecnico tec = profileMannager.getProfile();
					
					// The routing table works out as follows. With no profile and a company code,
					// it goes to UserProfileActivity. With no company code, whether or not there
					// is a profile, it goes to AvisoLegalActivity. With both, it loads contacts
					// and goes to HomeActivity. Every branch calls finish so the splash is not
					// left on the back stack.
					if (tec==null) {
						if (((XEKELEAplication)getApplicationContext()).getCompanyCode()!=null) {
							Intent intent = new Intent(SplashScreen.this, UserProfileActivity.class);
							startActivity(intent);
							finish();
						} else {							
							Intent intent = new Intent(SplashScreen.this, AvisoLegalActivity.class);						
							startActivity(intent);
							finish();
						} 
					} else {		
						String company_code = ((XEKELEAplication)getApplicationContext()).getCompanyCode();
						Log.i("SpashScreen", "company code: "+company_code);
						if (company_code==null) {							
							Intent intent = new Intent(SplashScreen.this, AvisoLegalActivity.class);						
							startActivity(intent);
							finish();
						} else {
							((XEKELEAplication)getApplicationContext()).loadContacts(tec);
							Intent intent = new Intent(SplashScreen.this, HomeActivity.class);						
							startActivity(intent);
							finish();
						}
					}												
				} 
			}, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		// A null token removes every pending callback and message on this handler, including the
		// 2000 ms routing runnable.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Resources res = getResources();
		Dialog dialog = null;
		switch (id) {
		case imei_disabled_dialog:
	        // Every dialog here is non-cancelable, so Back cannot dismiss it; the user must press
	        // a button, and each button finishes the activity.
	        dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(res.getString(R.string.imei_disabled_title))
	        .setMessage(String.format(res.getString(R.string.imei_disabled), XEKELEAplication.getImei()))
	        .setCancelable(false)
	        .setPositiveButton(res.getString(R.string.send_email), new DialogInterface.OnClickListener() {	            
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	// The message/rfc822 type narrows the chooser to email apps, and the chooser
	            	// lets the user pick one.
	            	Intent intent = new Intent(Intent.ACTION_SEND);
	            	intent.setType("message/rfc822");
	            	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
	            	intent.putExtra(Intent.EXTRA_SUBJECT, "imei disabled");
	            	intent.putExtra(Intent.EXTRA_TEXT, "");
	            	try {
	            	    startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
	            	    finish();
	            	} catch (ActivityNotFoundException ex) {
	            	    Toast.makeText(SplashScreen.this, getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
	            	    finish();
	            	}
	            }
	        })
	        .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {            
	            public void onClick(DialogInterface dialogInterface, int i) {
	                finish();
	            }
	        })
	        .create();
	        break;
		case pending_update_dialog:
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(res.getString(R.string.pending_update_title))
	        .setMessage(res.getString(R.string.pending_update_message))
	        .setCancelable(false)
	        .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {            
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	// The latest update's code, name, description and URL are copied into extras,
	            	// along with the store link, for UpdateAvailableActivity to read.
	            	ApplicationUpdate update = ((XEKELEAplication)getApplicationContext()).getLatestUpdate();	            	
	            	Intent intent = new Intent(SplashScreen.this, UpdateAvailableActivity.class);
	    			intent.putExtra("version_code", update.getCode());
	    			intent.putExtra("version_name", update.getName());
	    			intent.putExtra("description", update.getDescription());
	    			intent.putExtra("xekele_download_link", update.getUrl());
	    			intent.putExtra("googleplay_download_link", ((XEKELEAplication)getApplicationContext()).getGooglePlayLink());
	    			NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    			// Cancels the notification posted under this layout's resource id, which
	    			// serves as the notification id.
	    			nMgr.cancel(R.layout.new_app_actualization_layout);
	    			startActivity(intent);
	    			finish();
	            }
	        })
	        .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {            
	            public void onClick(DialogInterface dialogInterface, int i) {	            	
	                finish();
	            }
	        })
	        .create();
	        break;
	    // This dialog has only a positive button, so the only way out is to accept.
	    case unsupported_version_detected_dialog:
	    	dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(res.getString(R.string.unsupported_version_title))
	        .setMessage(res.getString(R.string.unsupported_version_message))
	        .setCancelable(false)
	        .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {            
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	//package name
	            	Uri packageURI = Uri.parse("package:com.goctex.sgft");
	            	// ACTION_DELETE with a package: URI asks the system to uninstall that package.
	            	// The splash finishes without waiting for the outcome, so the check runs again
	            	// on the next launch.
	            	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
	            	startActivity(uninstallIntent);
	                finish();
	            }
	        })
	        .create();
	        break;
		}
		return dialog;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
	 * the next line means it is present. The GET_ACTIVITIES flag only adds detail that is never
	 * read.
	 */
	private boolean appInstalledOrNot(String packageName) {
	    PackageManager packageManager = getPackageManager();
	    boolean app_installed = false;
	    try {
	    	packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }	    
	    catch (PackageManager.NameNotFoundException e) {	        
	        app_installed = false;
	    }
	    return app_installed;
	}
	
}
