/*
 * Requests an instance ID token on the IntentService worker thread for the sender id found in the
 * notification settings. The token is stored under Notification.token through SettingsManager.
 * Each intent repeats the request. An IOException is only logged and leaves the saved token as it
 * was.
 */
package com.altara.FusionHome.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.altara.FusionHome.SettingsManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegisterIntentService extends IntentService {

    private static final String TAG = "RegisterIntentService";

    public RegisterIntentService(String name) {
        super(name);
    }

    /**
     * Android needs this no-argument constructor to create the service, and TAG becomes the worker
     * thread's name.
     */
    public RegisterIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent ");
        InstanceID instanceID = InstanceID.getInstance(this);
        SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());

        Log.d(TAG, "instanceID= " + instanceID.getId());
        try {

            String token = instanceID.getToken(settingsManager.getNotificationSettings().getSenderId(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            settingsManager.saveSetting("Notification.token", token);

            Log.i(TAG, "Get token success - instanceID= " + instanceID.getId());

        } catch (IOException e) {
            Log.w(TAG, "onHandleIntent - Failed to complete token refresh", e);
        }

    }
}
