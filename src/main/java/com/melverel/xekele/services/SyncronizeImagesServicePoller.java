package com.melverel.xekele.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ejecuta la clase <code>SyncronizeImagesService</code> para subir aquellas fotos
 * que tiene el dispositivo y todavia no se sincronizan con el servidor
 *
 */
public class SyncronizeImagesServicePoller extends BroadcastReceiver {

	/**
	 * Manda a llamar <code>SyncronizeImagesService</code> para subir las
	 * imagenes que no se hayan subido
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Starts on every broadcast. The service checks for Wi-Fi itself, so starts without Wi-Fi
		// upload nothing.
		context.startService(new Intent(context, SyncronizeImagesService.class));  
	}
}
