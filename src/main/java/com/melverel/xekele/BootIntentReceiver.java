/*
 * Rebuilds the app's background work when a broadcast arrives, but only if a stored Tecnico
 * profile exists; with no profile it does nothing. With a profile it fills the contact list, arms
 * the repeating alarms through XEKELEAplication, restores task alarms through TaskMannager, and
 * then opens SplashScreen.
 */
package com.melverel.xekele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.ui.SplashScreen;

public class BootIntentReceiver extends BroadcastReceiver 
{  
	
	@Override  
    public void onReceive(Context context, Intent intent)
	{  
		Log.i(BootIntentReceiver.class.getName(), "Boot intent received ");
		ProfileMannager pMngr = new ProfileMannager(context);
		Tecnico tec = pMngr.getProfile();
		if(tec != null)
		{
			Log.i(BootIntentReceiver.class.getName(), "Programing services");
			XEKELEAplication application =(XEKELEAplication) context.getApplicationContext();
			application.loadContacts(tec);
			application.scheduleServices();    				
			TaskMannager tMngr = new TaskMannager(context);
			tMngr.setAlarmsAfterBoots();
			Intent  startupIntent = new Intent(context, SplashScreen.class);
			// The receiver's Context is not an Activity, so the activity can only be started from
			// it as a new task.
			startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(startupIntent);
		}
	}
}
