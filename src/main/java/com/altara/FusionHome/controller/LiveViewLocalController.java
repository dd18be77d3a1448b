/*
 * Streams a camera over the local network: it opens a UDP data source on the player, asks the
 * camera through CamHttpManager to send video to this phone's Wi-Fi address and port, then plays
 * the stream and keeps the session alive. Camera requests return only whether they were accepted.
 * Their results come back as in-app broadcasts on a second receiver, registered alongside the base
 * one, and are routed by action to the base class's keep-alive, rotor and failure helpers. The
 * flow runs startStreaming, then sendStartStreaming, then recvStreamingStarted on the
 * START_STREAMING reply, which calls startPlayback and startKeepAlive; stopAll in the base class
 * reverses it.
 */
package com.altara.FusionHome.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.R;
import com.altara.FusionHome.cam.CamHttpManager;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.util.HttpUtil;
import com.altara.FusionHome.util.MessageUtil;

public class LiveViewLocalController extends LiveViewController
{
    // ****************************************
    // constructors
    // ****************************************
    public LiveViewLocalController(Context context, Cam cam) {
        super(context, cam, true);

        // This runs after super(), when mCam is set and this class's fields are initialised. The
        // base class's private initController is a separate method and has already run.
        initController();
    }

    // ----------------------------------------

    public LiveViewLocalController(Context context, String camInfo) {
        super(context, true, camInfo);

        initController();
    }

    // ****************************************
    // constants:
    // ****************************************
    private static final String TAG = "LiveViewLocal";

    // ****************************************
    // fields:
    // ****************************************
    private CamHttpManager mCamHttpManager;

    /**
     * Separate receiver for the local-only actions. It shadows the base field of the same name, so
     * each receiver is registered and removed on its own.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void
                onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra("status");
            Log.d(TAG, "BroadcastReceiver: action=" + intent.getAction() + ", status=" + status);

            if (status.equals("fail")) {
                recvActionFailed(intent);
            } else {
                recvActionSucceed(intent);
            }
        }
    };

    // ========================================

    private boolean mIsSecure;

    private int mPort;

    /**
     * mAddress joins mIp and mPort as host:port and is the target of every camera request.
     */
    private String mIp, mAddress;

    // ****************************************
    // public methods - lifecycle:
    // ****************************************
    @Override
    public void
            stop(boolean isChangingConfigurations)
    {
        super.stop(isChangingConfigurations);

        if (!isChangingConfigurations) {
            // After a real stop the manager's playback and keep-alive handler threads are switched
            // off; a configuration change leaves them running.
            mCamHttpManager.setPlaybackHandlerThread(false);

            mCamHttpManager.setKeepAliveHandlerThread(false);
        }
    }

    // ****************************************
    // public methods - service:
    // ****************************************
    @Override
    public void
            registerBroadcastReceiver()
    {
        super.registerBroadcastReceiver();

        Log.d(TAG, "registerBroadcastReceiver: mContext=" + mContext + ", mBroadcastReceiver=" + mBroadcastReceiver);

        IntentFilter iff = new IntentFilter();

        // Results of the local camera requests, handled by this class's receiver.
        iff.addAction("action.local.action.HTTP.START_STREAMING");
        iff.addAction("action.local.action.HTTP.KEEP_ALIVE");
        iff.addAction("action.local.action.HTTP.GET_ROTOR_ANGLE");
        iff.addAction("action.local.action.HTTP.SET_ROTOR_CONTROL");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver,
                iff);
    }

    @Override
    public void
            unregisterBroadcastReceiver()
    {
        super.unregisterBroadcastReceiver();

        Log.d(TAG, "unregisterBroadcastReceiver: mContext=" + mContext + ", mBroadcastReceiver=" + mBroadcastReceiver);

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    // ****************************************
    // public methods:
    // ****************************************
    @Override
    public void
            startStreaming()
    {
        Log.d(TAG, "startStreaming - IN");

        // The local UDP socket is opened first; -1 means it could not be opened, and then no
        // request is sent.
        int udpPort = mPlayer.startUdpDataSource();

        if (udpPort == -1) {
            Log.e(TAG, "startStreaming: failed - no UDP data source");
        } else {
            mIsSocketStarted = true;

            mUri = "udp://"
                    + HttpUtil.getWifiIp(mContext)
                    + ":" + udpPort;

            sendStartStreaming();
        }
    }

    @Override
    public void
            stopStreaming()
    {
        Log.d(TAG, "stopStreaming - IN");

        // A stop is sent only for a stream confirmed by START_STREAMING, whose reply supplied
        // mSession.
        if (mIsStreamingStarted) {
            mCamHttpManager.stopLocalStreaming(mIsSecure, mAddress, mSession, mPassword, mUri);
        }
    }

    // ----------------------------------------

    @Override
    public void
            getRotorAngle()
    {
        Log.d(TAG, "getRotorAngle: mCamId=" + mCamId);
        if (!mCamHttpManager.getRotorAngle(mIsSecure, mAddress, mPassword)) {
            // retry until the request is accepted
            getRotorAngle();
        }
    }

    @Override
    public void
            setRotorControl(boolean isAbsolute, int angle, int tilt, int zoom)
    {
        Log.d(TAG, "setRotorControl: mCamId=" + mCamId + ", isAbsolute=" + isAbsolute + ", pan=" + angle + ", tile=" + tilt + ", zoom=" + zoom);

        // Tilt and zoom are sent as given; panDegree always passes 0 for both.
        mCamHttpManager.setRotorControl(mIsSecure, mAddress, mPassword, isAbsolute, angle, tilt, zoom);
    }

    // ****************************************
    // protected methods - keep-alive:
    // ****************************************
    @Override
    protected void
            sendKeepAlive()
    {
        // Sent every LIVE_KEEP_ALIVE_SLEEP milliseconds from the base keep-alive thread, with the
        // session saved by recvStreamingStarted.
        mCamHttpManager.keepPlaybackAlive(mIsSecure, mAddress, mSession, mPassword, LIVE_KEEP_ALIVE_TIMEOUT);
    }

    // ----------------------------------------

    @Override
    protected void
            stopKeepAlive()
    {
        super.stopKeepAlive();

        // Besides interrupting the loop, this also stops the manager's keep-alive handler thread.
        mCamHttpManager.setKeepAliveHandlerThread(false);
    }

    // ****************************************
    // private methods - action:
    // ****************************************
    private void
            recvActionSucceed(Intent intent)
    {
        String action = intent.getAction();

        Log.d(TAG, "recvActionSucceed: action=" + action);

        switch (action) {

            case "action.local.action.HTTP.START_STREAMING":
                // The reply's url may differ from mUri; recvStreamingStarted adopts the reply's
                // value.
                String session = intent.getStringExtra("session");
                String uri = intent.getStringExtra("url");

                recvStreamingStarted(session, uri);
                break;

            case "action.local.action.HTTP.KEEP_ALIVE":
                recvKeepAlive(intent);
                break;

            case "action.local.action.HTTP.GET_ROTOR_ANGLE":
                recvRotorAngle(intent);
                break;

            case "action.local.action.HTTP.SET_ROTOR_CONTROL":
                recvRotorControl(intent);
                break;

            default:
                break;
        }
    }

    private void
            recvActionFailed(Intent intent)
    {
        String action = intent.getAction();

        int code = intent.getIntExtra("code", -1);
        int error = intent.getIntExtra("error", -1);
        String description = intent.getStringExtra("description");

        Log.d(TAG, "recvActionFailed: action=" + action + ", code=" + code + ", error=" + error + ", description=" + description);

        // Maps the action to a request type for the switch below; -1 and SET_ROTOR_CONTROL (3)
        // fall to default and are ignored.
        int requestType = -1;

        switch (action) {

            case "action.local.action.HTTP.START_STREAMING":
                requestType = 0;
                break;

            case "action.local.action.HTTP.KEEP_ALIVE":
                requestType = 1;
                break;

            case "action.local.action.HTTP.GET_ROTOR_ANGLE":
                requestType = 2;
                break;

            case "action.local.action.HTTP.SET_ROTOR_CONTROL":
                requestType = 3;
                break;

            default:
                break;
        }

        switch (requestType) {

            case 0:
                String message;

                // Error 0 is reported as a start timeout together with the code extra; any other
                // error is reported as a start failure with the error value.
                if (error == 0) {
                    message = MessageUtil.getErrorMessage(mContext, MessageUtil.ERR_LIVE_LOCAL_START_TIMEOUT);

                    showStreamingFailed(message, code, null);
                } else {
                    message = MessageUtil.getErrorMessage(mContext, MessageUtil.ERR_LIVE_LOCAL_START_FAIL);

                    showStreamingFailed(message, error, null);
                }
                break;

            case 1: // keep-alive failed
                if (error != 0) {

                    // Only error -3 tears the stream down; other keep-alive errors leave it
                    // running.
                    if (error == -3) {
                        stopAll();
                    }
                }

                // Signal 0 is not -1, so showKeepAlive also stores the not-available label and
                // signal 0 in mCam.
                showKeepAlive(mContext.getString(R.string.lbl_common_not_available), 0);
                break;

            case 2: // get rotor failed
                break;

            default:
                break;
        }
    }

    // ****************************************
    // private methods:
    // ****************************************
    private void
            initController()
    {
        Log.d(TAG, "initController: mCamId=" + mCamId);

        // cam
        mIp = mCam.getIp();
        mPort = mCam.getPort();
        mIsSecure = mCam.isSecure();

        mAddress = mIp + ":" + mPort;

        mCamHttpManager = CamHttpManager.getInstance(mContext.getApplicationContext());
    }

    // ========================================

    private void
            sendStartStreaming()
    {
        // Repeats the request until the manager accepts it; the reply arrives later as
        // START_STREAMING.
        if (!mCamHttpManager.startLocalStreaming(mIsSecure, mAddress, mPassword, mUri)) {
            sendStartStreaming();
        }
    }

    private void
            recvStreamingStarted(String session, String url)
    {
        // The session is saved before playback so that sendKeepAlive and stopStreaming can send
        // it.
        mIsStreamingStarted = true;
        mSession = session;

        if (!mUri.equals(url)) {
            Log.d(TAG, "recvStreamingStarted: url are not match, mUri=" + mUri + ", url=" + url);

            mUri = url;
        }

        // Plays the URL the camera returned, then starts the keep-alive thread.
        startPlayback(url);

        startKeepAlive();
    }

    // ****************************************

} // class LiveViewLocalController
