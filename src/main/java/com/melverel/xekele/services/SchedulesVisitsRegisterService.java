/*
 * Uploads locally queued attendance marks (schedules) and visit marks to the web service, one
 * request per record, when a connected network is present. Each IntentService request runs
 * onHandleIntent on a worker thread, and schedules are processed before visits. A record is
 * removed from its local store, and a broadcast sent, only when the response carries a destination
 * id, so records whose upload fails stay queued for the next run.
 */
package com.melverel.xekele.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.request.SendHoraryMarkRequest;
import com.melverel.xekele.request.SendVisitMarkRequest;
import com.melverel.xekele.response.SendHoraryMarkResponse;
import com.melverel.xekele.response.SendVisitMarkResponse;
import com.melverel.xekele.schedules.Schedule;
import com.melverel.xekele.schedules.ScheduleMannager;
import com.melverel.xekele.visits.Visit;
import com.melverel.xekele.visits.VisitsMannager;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.List;

public class SchedulesVisitsRegisterService extends IntentService
{
    /**
     * Broadcast actions, sent within this package once for each record the server confirms.
     */
    public static String Action_Visit_Synchornized   = "action_visit_synchronized";
    public static String Action_Attendance_Synchornized   = "action_attendance_synchronized";
    private static String TAG        = "SchedulesVisitsRegisterService";

    public SchedulesVisitsRegisterService()
    {
        super("SchedulesVisitsRegisterService");

    }

    @Override protected void onHandleIntent(Intent intent)
    {
        ConnectivityManager connectivityMng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMng.getActiveNetworkInfo();
        // Without an active connected network the run does nothing, and every record stays queued.
        if (networkInfo != null && networkInfo.isConnected())
        {
        	
        	registerSchedules();
            registerVisits();
        }
      
    }



    private void registerVisits()
    {
        List<Visit> visits = VisitsMannager.getInstance().getAll(this);

        Log.i(TAG, "processing " + visits.size() + " pending visits");
        // Read once and attached to every request in the batch.
        String imei = XEKELEAplication.getImei();
        for(Visit v: visits){
            SendVisitMarkRequest request = new SendVisitMarkRequest();
            request.setDestinationCode(v.destinationCode);
            request.setImei(imei);
            request.setLatitude(v.latitude);
            request.setLongitude(v.longitude);
            request.setregisteredDate(v.registeredDate);
            // A null response leaves the visit in the store for the next run.
            SendVisitMarkResponse result = XEKELEWebService.sendVisitMark(request);
            if(result!=null && result.getResult().getDestinationId()!=null){
                // Removal happens only after the server has returned a destination id, so an
                // unconfirmed visit is not dropped here.
                VisitsMannager.getInstance().remove(this,v);
                Intent toBroadcast = new Intent( );
                toBroadcast.setPackage(getPackageName());
                toBroadcast.setAction(Action_Visit_Synchornized);

                sendBroadcast(toBroadcast);
            }
            
        }

    
        Log.i(TAG, "processing pending visits fineshed");
    }
    
    private void registerSchedules()
    {
        List<Schedule> schedules = ScheduleMannager.getInstance().getAll(this);

        Log.i(TAG, "processing " + schedules.size() + " pending schedules");
        String imei = XEKELEAplication.getImei();
        for(Schedule s: schedules){
            SendHoraryMarkRequest request = new SendHoraryMarkRequest();
            // Unlike visit requests, schedule requests also carry the mark's action.
            request.setAction(s.action);
            request.setDestinationCode(s.destinationCode);
            request.setImei(imei);
            request.setLatitude(s.latitude);
            request.setLongitude(s.longitude);
            request.setregisteredDate(s.registeredDate);
            SendHoraryMarkResponse result = XEKELEWebService.sendHoraryMark(request);
            if(result!=null && result.getResult().getDestinationId()!=null){
            	ScheduleMannager.getInstance().remove(this,s);
                Intent toBroadcast = new Intent( );
                toBroadcast.setPackage(getPackageName());
                toBroadcast.setAction(Action_Attendance_Synchornized);

                sendBroadcast(toBroadcast);
            }
            
        }

        Log.i(TAG, "processing pending schedules finished");
    }


}
