/*
 * Base class for fragment controllers. It fetches the shared CamsManager and SettingsManager
 * through the application context, logs the login state, and offers empty lifecycle hooks plus
 * wrappers that acquire or release the application's service. Subclasses reach the managers
 * through the protected getters.
 */
package com.altara.FusionHome.controller;

import android.content.Context;
import android.util.Log;

import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.FusionApplication;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.xmpp.XmppService;

public class FragmentController {

    private static final String TAG = "FragmentController";

    private CamsManager mCamsManager;

    private SettingsManager mSettingManager;

    private XmppService mXmppService;

    public FragmentController(Context context) {
        // Both managers are set before a subclass constructor body runs, so a subclass can call
        // getCamsManager right after super.
        mCamsManager = CamsManager.getInstance(context.getApplicationContext());
        mSettingManager = SettingsManager.getInstance(context.getApplicationContext());
        // Only logs the login state; nothing else happens when the user is logged out.
        checkIsLoggedIn();
    }

    protected CamsManager getCamsManager() {
        return mCamsManager;
    }

    protected SettingsManager getSettingsManager() {
        return mSettingManager;
    }

    private void checkIsLoggedIn() {
        if (mSettingManager.isUserLoggedIn()) {
            Log.d(TAG, "checkIsLoggedIn: true");
        } else {
            Log.d(TAG, "checkIsLoggedIn: false - go back to MainActivity");
        }
    }

    public void releaseServices(FusionApplication application) {
        Log.d(TAG, "releaseServices()");
        // Delegates straight to the application, which decides what releasing the service
        // involves.
        application.releaseService();
    }

    public void acquireServices(FusionApplication application) {
        Log.d(TAG, "acquireServices()");
        application.acquireService();
    }

    // Lifecycle hooks of the hosting fragment; a controller overrides the ones it needs.
    public void create(boolean isChangingConfigurations) {}
    public void createView(boolean isChangingConfigurations) {}
    public void start(boolean isChangingConfigurations) {}
    public void resume(boolean isChangingConfigurations) {}
    public void pause(boolean isChangingConfigurations) {}
    public void stop(boolean isChangingConfigurations) {}
    public void destroyView(boolean isChangingConfigurations) {}
    public void destroy(boolean isChangingConfigurations) {}
}
