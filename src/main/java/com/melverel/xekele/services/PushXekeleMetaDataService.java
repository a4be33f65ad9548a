/*
 * Reads the stored company code and, when there is one, calls the company code check with the IMEI
 * and the installed version code; the response is only logged as received or not.
 */
package com.melverel.xekele.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.CheckCompanyCodeResponse;
import com.melverel.xekele.webservice.XEKELEWebService;

/**
 * Started after the app is upgraded: tells the server the version now installed on this device,
 * through the company code check, the one call that carries the version code.
 */
public class PushXekeleMetaDataService extends IntentService {

	private final String TAG = "PushXekeleMetaDataService";

	public PushXekeleMetaDataService() {
		super("PushXekeleMetaDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		XEKELEAplication application = (XEKELEAplication) getApplicationContext();
		String company_code = application.getCompanyCode();
		// Without a company code the app was never registered: there is nothing to tell yet.
		if (company_code != null) {
			CheckCompanyCodeResponse response = XEKELEWebService.checkCompanyCode(XEKELEAplication.getImei(),
					company_code, application.getVersionCode());
			// The log shows true when the server answered and false when the call returned null.
			Log.i(TAG, "version " + application.getVersionCode() + " sent: " + (response != null));
		}
	}
}
