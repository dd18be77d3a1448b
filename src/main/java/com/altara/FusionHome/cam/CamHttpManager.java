/*
 * Builds HTTP requests for a camera, both for Wi-Fi setup in AP mode and for local streaming and
 * rotor control, and runs them on background HandlerThreads whose results are sent out as local
 * broadcasts. Each public request method packs its parameters into a Bundle, asks CamRequestHelper
 * for the URL, method and body, wraps them in a CamHttpRunnable and posts it to the setup,
 * playback or keep-alive thread. The runnable sends the request through HttpUtil and hands the
 * status and text to CamResponseHelper. The Intent it returns, with the Bundle attached as "args",
 * is broadcast through LocalBroadcastManager. A repeating runnable reposts itself after every
 * attempt, so only stopSendingKeepAliveToAp ends that loop.
 */
package com.altara.FusionHome.cam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.util.HttpUtil;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class CamHttpManager {

	public static final String TAG = "CamHttpManager";

	private final Context mContext;
	private CamRequestHelper mRequestHelper;
	private CamResponseHelper mResponseHelper;

	/**
	 * Created by the first getInstance call, so the context of that first call is the one kept for
	 * every later broadcast.
	 */
	private static CamHttpManager sCamHttpManager;

	//wifi ap mode
	public static final String ACTION_HTTP_SETUP_LOGIN_AP_MODE =  "action.HTTP.SETUP_GET_CAM_SESSION";
	public static final String ACTION_HTTP_SETUP_LOGOUT_AP_MODE = "action.HTTP.SETUP_DELETE_CAM_SESSION";
	public static final String ACTION_HTTP_SETUP_KEEP_CAM_SESSION_ALIVE = "action.HTTP.SETUP_KEEP_CAM_SESSION_ALIVE";
	public static final String ACTION_HTTP_SETUP_GET_WIFI_LIST = "action.HTTP.SETUP_GET_WIFI_LIST";
	public static final String ACTION_HTTP_SETUP_SET_WIFI_AP = "action.HTTP.SETUP_SET_WIFI_AP";

	//local udp mode
	public static final String ACTION_LOCAL_START_STREAMING = "action.local.action.HTTP.START_STREAMING";
	public static final String ACTION_LOCAL_STOP_STREAMING = "action.local.action.HTTP.STOP_STREAMING";
	public static final String ACTION_LOCAL_KEEP_ALIVE = "action.local.action.HTTP.KEEP_ALIVE";
	public static final String ACTION_LOCAL_GET_ROTOR_ANGLE = "action.local.action.HTTP.GET_ROTOR_ANGLE";
	public static final String ACTION_LOCAL_SET_ROTOR_CONTROL = "action.local.action.HTTP.SET_ROTOR_CONTROL";

	/**
	 * Delay in milliseconds between repeats of the AP-mode keep-alive, 15 seconds, stored as
	 * keepAliveTimeSleep.
	 */
	private static final long WIFI_SETUP_KEEP_ALIVE_SLEEP = 15000;


	/**
	 * Used only for the AP-mode setup URLs; the local calls build their URL from ip and issecure
	 * instead.
	 */
	private static final int PORT = 20443;

	/**
	 * Read timeout in milliseconds for every runnable built with the short constructor and for the
	 * AP keep-alive.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Goes to the camera as a body value in seconds (60000 / 1000 = 60), not as the HTTP timeout;
	 * that request still uses TIMEOUT.
	 */
	private static final int PRESS_BUTTON_TIMEOUT = 60000;

	/**
	 * Runnables posted to one thread run one at a time in post order, so the three threads keep
	 * three independent queues.
	 */
	private HandlerThread mSetupHandlerThread;
	private HandlerThread mPlaybackHandlerThread;
	private HandlerThread mAliveHandlerThread;

	/**
	 * Kept so that stopSendingKeepAliveToAp can remove its pending repost from mAliveHandler.
	 */
	private CamHttpRunnable mSetupAliveRunnable;
	
	/**
	 * A later call with a different context gets the existing instance and its context is ignored.
	 */
	public static CamHttpManager getInstance(Context context) {

		if (sCamHttpManager == null) {
			sCamHttpManager = new CamHttpManager(context);
		}

		return sCamHttpManager;
	}

	private CamHttpManager(Context context)
	{
		Log.d(TAG, "new HttpManager: context=" + context);
		mContext = context;
		
		mRequestHelper = CamRequestHelper.getInstance(context);
		mResponseHelper = CamResponseHelper.getInstance(context);
	}

	/**
	 * Returns as soon as the request is queued; the camera's answer arrives later as a broadcast
	 * carrying is_new_setup in its "args" Bundle.
	 */
	public boolean loginAPmode(String cameraip , boolean is_new_setup) {

		Bundle arg = new Bundle();
		arg.putBoolean("is_new_setup", is_new_setup);
		
		String action = ACTION_HTTP_SETUP_LOGIN_AP_MODE;
		String url = mRequestHelper.getRequestUrl(cameraip, PORT);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);
		
		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);
		
		return sendSetupRequest(runnable);
	}
	
	public boolean logoutAPmode(String cameraip, String sessionid) {

		Bundle arg = new Bundle();
        arg.putString("session", sessionid);
		
		String action = ACTION_HTTP_SETUP_LOGOUT_AP_MODE;
		String url = mRequestHelper.getRequestUrl(cameraip, PORT);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);
		
		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);
		
		return sendSetupRequest(runnable);
	}

	/**
	 * Only builds the runnable, with keepRunning true and a 15 s delay, so once posted it repeats
	 * until stopped.
	 */
	private CamHttpRunnable keepAlive(String cameraip, String sessionid) {

		Bundle arg = new Bundle();
        arg.putString("session", sessionid);
		
		String action = ACTION_HTTP_SETUP_KEEP_CAM_SESSION_ALIVE;
		String url = mRequestHelper.getRequestUrl(cameraip, PORT);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);
		
		return new CamHttpRunnable(action, url, method, body, arg, true, TIMEOUT, WIFI_SETUP_KEEP_ALIVE_SLEEP);
	}
	
	
	public boolean getWifiList(String cameraip, String sessionid, String key) {
		
		Bundle arg = new Bundle();
        arg.putString("session", sessionid);
        arg.putString("password", key);
		
		String action = ACTION_HTTP_SETUP_GET_WIFI_LIST;
		String url = mRequestHelper.getRequestUrl(cameraip, PORT);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);
		
		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);
		
		return sendSetupRequest(runnable);
	}

	/**
	 * The Bundle doubles as the body source and as the "args" extra, so the receiver sees the
	 * Wi-Fi key and setup password too.
	 */
	public boolean setWifiInfoToCam(String cameraip, String sessionid, String ssid, String key_type, String wifikey, String setup_key) {
		Bundle arg = new Bundle();
        arg.putString("session", sessionid);
        arg.putString("password", setup_key);
        arg.putString("essid", ssid);
        arg.putString("key", wifikey);
        arg.putString("security", key_type);
        arg.putInt("timeout", PRESS_BUTTON_TIMEOUT / 1000);
		
		String action = ACTION_HTTP_SETUP_SET_WIFI_AP;
		String url = mRequestHelper.getRequestUrl(cameraip, PORT);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);
		
		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);
		
		return sendSetupRequest(runnable);
	}

	/**
	 * Posted to the playback thread, so it queues behind any pending rotor or streaming request.
	 */
	public boolean startLocalStreaming(boolean issecure, String ip, String password, String video_url) {

		String action = ACTION_LOCAL_START_STREAMING;
		Bundle arg = new Bundle();
        arg.putBoolean("isSecure", issecure);
        arg.putString("password", password);
        arg.putString("uri", video_url);

		String url = mRequestHelper.getRequestUrl(action, issecure, ip);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);

		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);

		return sendPlaybackRequest(runnable);
	}

	public boolean stopLocalStreaming(boolean issecure, String ip, String sessionid, String password, String video_url) {

		String action = ACTION_LOCAL_STOP_STREAMING;
		Bundle arg = new Bundle();
        arg.putBoolean("isSecure", false);
        arg.putString("password", password);
        arg.putString("session", sessionid);
        arg.putString("uri", video_url);

		String url = mRequestHelper.getRequestUrl(action, issecure, ip);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);

		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);

		return sendPlaybackRequest(runnable);
	}

	/**
	 * One-shot (keepRunning false) with a caller-chosen timeout, but it runs on the keep-alive
	 * thread, so it also replaces mAliveHandler and is dropped if that thread is quit first.
	 */
	public boolean keepPlaybackAlive(boolean issecure, String ip, String sessionid, String password, int timeout) {
		
		String action = ACTION_LOCAL_KEEP_ALIVE;
		Bundle arg = new Bundle();
        arg.putString("password", password);
        arg.putString("session", sessionid);

		Log.d(TAG,action+" is working now.");
		
		String url = mRequestHelper.getRequestUrl(action, issecure, ip);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);
		
		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg, false, timeout, 0);
		
		return sendKeepAliveRequest(runnable);
	}

	public boolean getRotorAngle(boolean issecure, String ip, String password) {

		String action = ACTION_LOCAL_GET_ROTOR_ANGLE;
		Bundle arg = new Bundle();
        arg.putString("password", password);

		String url = mRequestHelper.getRequestUrl(action, issecure, ip);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);

		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);

		return sendPlaybackRequest(runnable);
	}

	public boolean setRotorControl(boolean issecure, String ip, String password, boolean isAbsolute, int hor, int ver, int zoom) {

		String action = ACTION_LOCAL_SET_ROTOR_CONTROL;
		Bundle arg = new Bundle();
        arg.putString("password", password);
        arg.putBoolean("isPanAbsolute", isAbsolute);
        arg.putInt("pan", hor);
        arg.putInt("tile", ver);
        arg.putInt("zoom", zoom);

		String url = mRequestHelper.getRequestUrl(action, issecure, ip);
		String method = mRequestHelper.getRequestMethod(action);
		String body = mRequestHelper.getRequestBody(action, arg);

		CamHttpRunnable runnable = new CamHttpRunnable(action, url, method, body, arg);

		return sendPlaybackRequest(runnable);
	}


	/**
	 * Performs one request on whichever thread it was posted to; with keepRunning set it reposts
	 * itself on mAliveHandler after every attempt, whether it succeeded or failed.
	 */
	private class CamHttpRunnable implements Runnable {

		String action;
		String url;
		String method;
		String body;
		Bundle args;
		int timeout;
        boolean keepRunning = false;
		long keepAliveTimeSleep;

		/**
		 * One-shot form: keepRunning stays false, keepAliveTimeSleep stays 0 and the timeout is
		 * TIMEOUT.
		 */
		public CamHttpRunnable(String action, String url, String method, String body, Bundle args) {
			this.action = action;
			this.url = url;
			this.method = method;
			this.body = body;
			this.args = args;
			this.timeout = TIMEOUT;
		}

        public CamHttpRunnable(String action, String url, String method, String body, Bundle args, boolean keepRunning, int timeout, long keepAliveTimeSleep) {
            this.action = action;
            this.url = url;
            this.method = method;
            this.body = body;
            this.args = args;
            this.keepRunning = keepRunning;
            this.timeout = timeout;
            this.keepAliveTimeSleep = keepAliveTimeSleep;
        }

		@Override
		public void run() {

			HttpResponse response = null;
			// The body carries passwords, so only the action is logged
			Log.d(TAG,"CamHttpRunnable request: action="+action);

			// Any exception leaves response null, so timeouts and other errors all take the same
			// failure path below.
			try {
				response = HttpUtil.sendCamNetHttpRequest(url, method, body, timeout);
			} catch (SocketTimeoutException e) {
				Log.w(TAG, "CamHttpRunnable: failed - SocketTimeoutException, url=" + url);
			} catch (Exception e) {
				Log.e(TAG, "CamHttpRunnable: failed - Exception, url=" + url);
			}

			if (response == null) {
				Log.d(TAG, "CamHttpRunnable: failed - no HTTP response");
				// -1 stands for no HTTP status at all, and the response text is null in that case.
				processFailResponse(action, -1, null, args);

                if (keepRunning) {
                    Log.d(TAG,"Keep running~~ but fail");
                    // Goes through the field, not the handler that ran this, so it lands on the
                    // newest keep-alive handler; if that thread has been quit the post is rejected
                    // and the loop ends.
                    mAliveHandler.postDelayed(this, keepAliveTimeSleep);
                }

			} else {

				Log.d(TAG, "CamHttpRunnable: result=" + HttpUtil.printNetHttpStatus(response));
				int statusCode = response.getStatusCode();
                // The body has to be read here, before disconnect below releases the connection.
                String responseMsg = HttpUtil.getNetHttpResponse(response);
				Log.d(TAG, "CamHttpRunnable response message:"+responseMsg);

				// isSuccessStatusCode is true for 2xx; any other status, such as 404, goes to the
				// fail path with its body.
				if(response.isSuccessStatusCode()) {
					processSuccessResponse(action, statusCode, responseMsg, args);
				} else {
					processFailResponse(action, statusCode, responseMsg, args);
				}

				try{
					// Runs on both the success and the failure path, after the body has been read.
					response.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "CamHttpRunnable - OUT: url=" + url + ", action=" + action);
                // Reposts only after the broadcast, so each wait of keepAliveTimeSleep starts when
                // the previous attempt has finished, not when it started.
                if (keepRunning) {
                    Log.d(TAG,"Keep running~~");
                    mAliveHandler.postDelayed(this, keepAliveTimeSleep);
                }
			}

		}
	}

	/**
	 * Starts the setup thread on first use and builds a new Handler on its looper for each call;
	 * the return value reports queuing, not the HTTP result.
	 */
	public boolean sendSetupRequest(Runnable runnable)
	{
		boolean success = true;
		if (mSetupHandlerThread == null) {
			setSetupHandlerThread(true);
		}

		Handler httpHandler = new Handler(mSetupHandlerThread.getLooper());
		if (httpHandler == null) {
			Log.e(TAG, "sendApiRequest: failed to instantiate handler from api handler thread");
			success = false;
		} else {
			httpHandler.post(runnable);
		}
		return success;
	}
	/**
	 * Quitting the old thread discards any requests still queued on it; passing false just stops
	 * it, and the next send starts a new one.
	 */
	public void setSetupHandlerThread(boolean istart)
	{

		if (mSetupHandlerThread != null) {
			Log.i(TAG, "setSetupHandlerThread: stop api handler thread, id=" + mSetupHandlerThread.getId());
			mSetupHandlerThread.quit();
			mSetupHandlerThread = null;
		}

		if (istart) {
			mSetupHandlerThread = new HandlerThread("ApiHandlerThread");
			mSetupHandlerThread.start();
			Log.i(TAG, "setSetupHandlerThread: start api handler thread, id=" + mSetupHandlerThread.getId());
		}
	}

	/**
	 * Same pattern as sendSetupRequest, but on the playback thread used by the streaming and rotor
	 * calls.
	 */
	public boolean sendPlaybackRequest(Runnable runnable)
	{
		boolean success = true;
		if (mPlaybackHandlerThread == null) {
			setPlaybackHandlerThread(true);
		}

		Handler httpHandler = new Handler(mPlaybackHandlerThread.getLooper());
		if (httpHandler == null) {
			Log.e(TAG, "sendPlaybackRequest: failed to instantiate handler from udp video handler thread");
			success = false;
		} else {
			httpHandler.post(runnable);
		}
		return success;
	}

	/**
	 * Works like setSetupHandlerThread: quitting drops queued playback requests, and passing false
	 * leaves the thread null until the next send.
	 */
	public void setPlaybackHandlerThread(boolean istart)
	{
		if (mPlaybackHandlerThread != null) {
			Log.i(TAG, "setPlaybackHandlerThread: stop local video handler thread, id=" + mPlaybackHandlerThread.getId());
			mPlaybackHandlerThread.quit();
			mPlaybackHandlerThread = null;
		}

		if (istart) {
			mPlaybackHandlerThread = new HandlerThread("UdpHandlerThread");
			mPlaybackHandlerThread.start();
			Log.i(TAG, "setPlaybackHandlerThread: start local video handler thread, id=" + mPlaybackHandlerThread.getId());
		}
	}
	
	/**
	 * Replaced by every sendKeepAliveRequest call; repeating runnables repost through it and
	 * stopSendingKeepAliveToAp removes callbacks from it.
	 */
	private Handler mAliveHandler;

	/**
	 * A second call before stopping overwrites mSetupAliveRunnable, so only the latest runnable is
	 * removed in stop; quitting the thread is what halts the others.
	 */
	public void startSendingKeepAliveToAp(String cameraip, String session) {

        mSetupAliveRunnable = keepAlive(cameraip, session);
        sendKeepAliveRequest(mSetupAliveRunnable);
	}

    /**
     * Removing the callback clears the pending repost, and quitting the thread stops a runnable
     * that is mid-request from queuing itself again.
     */
    public void stopSendingKeepAliveToAp() {
        if (mAliveHandler != null && mSetupAliveRunnable != null) {
            mAliveHandler.removeCallbacks(mSetupAliveRunnable);
        }

        setKeepAliveHandlerThread(false);
    }

	/**
	 * Each call swaps mAliveHandler for a new one on the same looper, so runnables already
	 * scheduled keep running on that thread.
	 */
	public boolean sendKeepAliveRequest(Runnable runnable) {
		boolean success = true;
		if (mAliveHandlerThread == null) {
			setKeepAliveHandlerThread(true);
		}

		mAliveHandler = new Handler(mAliveHandlerThread.getLooper());
		if (mAliveHandler == null) {
			Log.e(TAG, "sendRequest: failed to instantiate mAliveHandler from handler thread");
			success = false;
		} else {
			mAliveHandler.post(runnable);
		}

		return success;
	}
	
	/**
	 * Quitting discards every delayed keep-alive still waiting on this thread, including playback
	 * keep-alives.
	 */
	public void setKeepAliveHandlerThread(boolean istart)
	{
		Log.d(TAG, "setKeepAliveHandlerThread: enable=" + istart);
		
		if (mAliveHandlerThread != null) {
			Log.i(TAG, "setKeepAliveHandlerThread(cam): stop handler thread, id=" + mAliveHandlerThread.getId());
			mAliveHandlerThread.quit();
			mAliveHandlerThread = null;
		}

		if (istart) {
			mAliveHandlerThread = new HandlerThread("HandlerThread");
			mAliveHandlerThread.start();
			Log.i(TAG, "setKeepAliveHandlerThread(cam): start handler thread, id=" + mAliveHandlerThread.getId());
		}
	}

	/**
	 * The helper can return null, in which case nothing is broadcast and the request's result is
	 * silently dropped.
	 */
	private void processSuccessResponse(String action, int result_code, String response, Bundle args) {
		Intent intent = mResponseHelper.processResponse(action, result_code, response);
		if (intent != null) {
			if(args!=null){
				intent.putExtra("args", args);
			}
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			Log.d(TAG, "processSuccessResponse: action=" + action);
		}
	}

	/**
	 * Receives -1 and a null response when no HTTP reply came back, so the helper must cope with
	 * both.
	 */
	private void processFailResponse(String action, int result_code, String response, Bundle args) {
		Intent intent = mResponseHelper.processFailResponse(action, result_code, response);
		if (intent != null) {
			if(args!=null){
				intent.putExtra("args", args);
			}
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			Log.d(TAG, "processFailResponse: action=" + action);
		}
	}


}
