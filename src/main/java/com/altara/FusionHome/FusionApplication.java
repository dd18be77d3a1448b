/*
 * Application subclass that, on start, loads the skin id from resources, applies the stored
 * language, registers the Apptentive connector and binds XmppService. When the binding connects,
 * the service is stored, and if auto-login was flagged a local ACTION_HTTP_SERVICE_CONNECTED
 * broadcast is sent once. Components share one FusionService wrapper through acquireService and
 * releaseService, which count references; the last release unbinds and drops both service
 * references.
 */
package com.altara.FusionHome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.entity.FusionService;
import com.altara.FusionHome.xmpp.XmppManager;
import com.altara.FusionHome.xmpp.XmppService;

import java.util.concurrent.atomic.AtomicInteger;

public class FusionApplication extends MultiDexApplication {
	static final String TAG = "FusionApplication";
    /**
     * The default here is replaced from resources in onCreate.
     */
    public static String appSkinID = "fusion";

	public static final String ACTION_HTTP_SERVICE_CONNECTED = "com.altara.FusionHome.action.HTTP_SERVICE_CONNECTED";

	/**
	 * Counts acquireService calls that returned a service and have not yet been released.
	 */
	private final AtomicInteger mServiceCount = new AtomicInteger();

	private SettingsManager mSettingsManager;

	private XmppService mXmppService;
	
	private FusionService mFusionService;

	/**
	 * Holds the result of bindService and stops acquireService from binding again while a bind is
	 * outstanding.
	 */
	private boolean mIsBound = false;
	
	/**
	 * Consumed by the next service connection, which clears it after broadcasting.
	 */
	private boolean mIsAutoLogin = false;
	
	private final ServiceConnection mXmppServiceConnection = new ServiceConnection() {
		
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
			XmppService.LocalBinder binder = (XmppService.LocalBinder) service;
			mXmppService = binder.getService();
			Log.d(TAG, "onServiceConnected, mXmppService= " + mXmppService + ", mXmppServiceConnection=" + mXmppServiceConnection);
			// Cleared after sending, so a later reconnect does not broadcast again unless
			// setIsAutoLogin is called again.
			if (mIsAutoLogin) {
				Intent intent = new Intent(ACTION_HTTP_SERVICE_CONNECTED);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				mIsAutoLogin = false;
			}
		}
		
		@Override
	    public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected, set mXmppService to null");
			// mIsBound stays true here, so acquireService returns null without rebinding until the
			// system reconnects the service.
			mXmppService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate() - IN");
        FusionApplication.appSkinID = getResources().getString(R.string.skin_id);
        Log.d(TAG, "onCreate() -  getString from Resources- appSkinId:"+FusionApplication.appSkinID);
		mSettingsManager = SettingsManager.getInstance(getApplicationContext());
		setLocale(mSettingsManager.getLanguage());
		ApptentiveConnector.register(this, getString(R.string.apptentive_key));
		
		Log.d(TAG, "onCreate() - 2.bind mXmppServiceConnection=" + mXmppServiceConnection);
		Intent intent = new Intent(getApplicationContext(), XmppService.class);
		// Binding at start with BIND_AUTO_CREATE lets the service be created and usually connected
		// before the first acquireService call.
		mIsBound = getApplicationContext().bindService(intent, mXmppServiceConnection, Context.BIND_AUTO_CREATE);

	}
    // Locale switching is currently disabled.
    public void setLocale(String lang) {
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		setLocale(mSettingsManager.getLanguage());
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate()");
		super.onTerminate();
	}


	/**
	 * Returns the shared FusionService and counts the reference, or null while the XMPP service is not bound.
	 * After the last release it binds the service again, so a later call returns it once connected.
	 */
	public FusionService acquireService() {
		Log.d(TAG, "acquireService - IN: count=" + mServiceCount.get());
		if (mXmppService == null) {
			Log.d(TAG, "acquireService: mXmppService is null");
			if (!mIsBound) {
				mIsBound = getApplicationContext().bindService(new Intent(getApplicationContext(), XmppService.class),
						mXmppServiceConnection, Context.BIND_AUTO_CREATE);
			}
			return null;
		}
		
		// The wrapper is created once per binding and reset by the final release.
		if (mFusionService == null) {
			mFusionService = new FusionService(mXmppService);
			Log.d(TAG, "acquireService: mFusionService=" + mFusionService);
		}

		mServiceCount.incrementAndGet();
		Log.d(TAG, "acquireService - OUT: count=" + mServiceCount.get());
		return mFusionService;
	}

	/** Drops one reference; unbinds the XMPP service when none are left. */
	public void releaseService() {
		Log.d(TAG, "releaseService - IN: count=" + mServiceCount.get());
		// When the count is already 0 nothing was acquired, so nothing is dropped or unbound.
		// Example: two acquires make 2, the first release makes 1 with no unbind, and the second
		// makes 0 and unbinds.
		if (mServiceCount.get() > 0 && mServiceCount.decrementAndGet() == 0) {
			getApplicationContext().unbindService(mXmppServiceConnection);
			mIsBound = false;
			mFusionService = null;
			mXmppService = null;
		}
		Log.d(TAG, "releaseService - OUT: count=" + mServiceCount.get());
	}
	
	public boolean isXmppConnected() {
		return mXmppService == null ? false : mXmppService.isConnected();
	}
	
	public int getXmppState() {
		// Reports DISCONNECTED while no service is bound.
		return mXmppService == null ? XmppManager.DISCONNECTED : mXmppService.getConnectionStatus();
	}
	
	/**
	 * Must be set before the service connects for the connection callback to send the broadcast.
	 */
	public void setIsAutoLogin(boolean isAutoLogin) {
		Log.d(TAG, "setIsAutoLogin: isAutoLogin=" + isAutoLogin);
		mIsAutoLogin = isAutoLogin;
	}
}
