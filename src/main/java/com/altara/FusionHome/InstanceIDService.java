/*
 * Whenever the instance ID token is refreshed, starts RegisterIntentService so that registration
 * runs again in that service.
 */
package com.altara.FusionHome;

import android.content.Intent;
import android.util.Log;

import com.altara.FusionHome.gcm.RegisterIntentService;
import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDService extends InstanceIDListenerService {
    private static final String TAG = "InstanceIDService";

	@Override
	public void onTokenRefresh() {
		Log.i(TAG, "onTokenRefresh");

        Intent registerIntent = new Intent(this, RegisterIntentService.class);
        startService(registerIntent);
	}


}
