/*
 * Starts SchedulesVisitsRegisterService each time any broadcast reaches this receiver, whatever
 * the intent's action or extras.
 */
package com.melverel.xekele.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulesVisitsRegisterServicePoller extends BroadcastReceiver
{

    @Override public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context,SchedulesVisitsRegisterService.class));
    }
}
