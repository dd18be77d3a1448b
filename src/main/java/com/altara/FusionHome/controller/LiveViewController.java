/*
 * Drives one camera's live view: it follows the host fragment's lifecycle, listens for in-app HTTP
 * result broadcasts, holds the Cam model and a VideoPlayer, and reports results to a single
 * Listener. getController returns a local or public subclass when CamsManager has the camera
 * cached. When nothing is cached it returns a bare controller that knows only the camera id. On a
 * real (non-configuration) resume the receiver is registered and an online camera starts streaming
 * and is asked for its rotor angle; a real pause undoes this through stopAll. The streaming, rotor
 * and keep-alive hooks are empty here for subclasses to override, while this class supplies the
 * keep-alive thread, the panning arithmetic and the listener callbacks.
 */
package com.altara.FusionHome.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.CamStatus;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.VideoPlayer;
import com.altara.FusionHome.util.ZoomVideoView;
import com.google.android.exoplayer.ExoPlayer;

/**
 * Implements VideoPlayer.Listener so that player state changes and errors come back through
 * onStateChanged and onError; initPlayer registers this instance with the player.
 */
public class LiveViewController extends FragmentController implements
        VideoPlayer.Listener
{
    // ========================================
    // constants:
    // ========================================
    public static final int LIVE_GET_LOCAL_INFO = 3000;

    /**
     * Milliseconds the keep-alive thread sleeps before each sendKeepAlive call, so the first
     * keep-alive goes out this long after startKeepAlive.
     */
    public static final int LIVE_KEEP_ALIVE_SLEEP = 10000;
    /**
     * Timeout in milliseconds that the local subclass passes with each keep-alive request.
     */
    public static final int LIVE_KEEP_ALIVE_TIMEOUT = 4000;
    /**
     * Sentinel kept in mPanAngle until a rotor angle arrives; recvRotorAngle also uses it as the
     * default when the broadcast carries no angle.
     */
    public static final int LIVE_PAN_NOT_READY = 1000;

    // ========================================
    // interfaces:
    // ========================================
    public interface
            Listener
    {
        /**
         * Called from recvLocalInfo with the raw string from the last GET_CAM_INFO result and
         * whether the local-info reply matched this camera.
         */
        void onCamInfoReceived(String camId, String camInfo, boolean isLocal);

        void onCamPanned();

        /**
         * Raised only through showDiffNetworkStreamingFailed.
         */
        void onDiffNetworkStreamingFailed();

        void onHomeAngleUpdated(int degree);

        /**
         * Also fires when a local keep-alive fails, with the not-available label as ssid and 0 as
         * signal.
         */
        void onKeepAliveReceived(String ssid, int signal);

        /**
         * Fired by onError with the generic player error message; onError passes null for
         * errorDetail.
         */
        void onPlaybackError(String message, int error, String errorDetail);

        /**
         * Fired once per load, when the player first reaches READY with playWhenReady set.
         */
        void onPlaybackStarted();

        void onRotorAngleReceived(int angle);

        void onStreamingFailed(String message, int error, String errorDetail);
    }

    // ========================================
    // constants:
    // ========================================
    private static final String TAG = "LiveViewController";

    public static final String ARG_LIVE_CAM_ID = "arg.live.cam_id";
    public static final String ARG_LIVE_IS_LOCAL = "arg.live.is_local";

    // ========================================
    // fields:
    // ========================================
    protected Context mContext;

    protected String mCamId;

    protected Cam mCam;

    /**
     * True once initController has run; it stays false for the id-only constructor, whose Cam is
     * an empty placeholder.
     */
    protected boolean mIsReady;

    /**
     * Last known pan angle in degrees; panCenter and panHome pass it as the old angle for cameras
     * that take relative moves.
     */
    protected int mPanAngle = LIVE_PAN_NOT_READY;

    // ========================================
    // fields - media:
    // ========================================
    protected boolean mIsLocal;

    /**
     * Null for the id-only constructor, so every player call below checks for null first.
     */
    protected VideoPlayer mPlayer;

    // ========================================
    // fields - stream:
    // ========================================
    protected String mPassword;

    /**
     * Session id from the start-streaming reply; the local keep-alive and stop-streaming requests
     * send it back.
     */
    protected String mSession;

    /**
     * Stream target; the local subclass first sets it to its own UDP address and then replaces it
     * with the URL the camera returns.
     */
    protected String mUri;

    /**
     * Set when the camera confirms streaming; the local stopStreaming sends a stop request only
     * while this is true.
     */
    protected boolean mIsStreamingStarted;

    // ========================================
    // fields - thread:
    // ========================================
    protected Thread mKeepAliveThread;

    // ========================================
    // fields - listeners:
    // ========================================
    protected Listener mListener = null;

    // ========================================
    // fields - display:
    // ========================================
    private ZoomVideoView mVideoView;

    // ########################################
    // fields:
    // ########################################
    private String mCamInfo;

    /**
     * Handles the shared actions registered in registerBroadcastReceiver and routes on the status
     * extra: "fail" goes to recvActionFailed and any other value goes to recvActionSucceed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            Log.d(TAG, "BroadcastReceiver: action=" + intent.getAction() + ", status=" + status);

            if (status.equals("fail")) {
                recvActionFailed(intent);
            } else {
                recvActionSucceed(intent);
            }
        }
    };

    /**
     * Lets stopPlayback stop the player only after startPlayback has handed it a URL.
     */
    protected boolean mIsPlayerStarted;

    /**
     * Set by the local subclass once its UDP data source is open; stopPlayback closes that source
     * only when this flag and mIsLocal are both true.
     */
    protected boolean mIsSocketStarted;

    protected boolean mIsPlaybackMuted;

    /**
     * Cleared by stopAll and set by onStateChanged, so onPlaybackStarted fires once after each
     * restart.
     */
    protected boolean mIsPlaybackLoaded;

    // ****************************************
    // constructors
    // ****************************************
    public LiveViewController(Context context, Cam cam, boolean isLocal) {
        super(context);

        mContext = context;

        mCamId = cam.getCamId();
        mIsLocal = isLocal;

        mCam = cam;

        // Must follow the assignment of mCam, because initController reads the password from it.
        initController();

        // Only the two full constructors create a player and register this controller as its
        // listener.
        initPlayer();
    }

    public LiveViewController(Context context, boolean isLocal, String camInfo) {
        super(context);

        mContext = context;

        // The camera model is parsed from the raw info string, and mCamId is then read from the
        // parsed model rather than passed in.
        mCam = Cam.parseCamInfo(camInfo);

        mCamId = mCam.getCamId();
        mIsLocal = isLocal;

        initController();

        initPlayer();
    }

    // ----------------------------------------

    public LiveViewController(Context context, String camId) {
        super(context);

        mContext = context;

        mCamId = camId;
        // The id-only controller gets no player and an empty Cam. initController is not run, so
        // mPassword stays null and mPanAngle keeps its field default.
        mIsReady = false;

        mCam = new Cam();
    }

    // ****************************************
    // public methods:
    // ****************************************
    public static LiveViewController
            getController(Context context, String camId)
    {
        CamsManager camsMgr = CamsManager.getInstance(context.getApplicationContext());

        Cam cam = camsMgr.getCamByCamId(camId);

        LiveViewController controller;

        // With no cached camera, a bare controller is returned; it can still fetch info through
        // getCamInfo and report it to the listener.
        if (cam == null) {
            Log.d(TAG, "createController() - no cam info in cache. ");

            controller = new LiveViewController(context, camId);
        } else {
            Log.d(TAG, "createController() - cam in cache, isLocal= " + camsMgr.isLocal(camId));

            // For a cached camera, the manager's isLocal flag picks the local subclass, which
            // talks to the camera's own address, or the public one.
            if (camsMgr.isLocal(camId)) {
                Log.d(TAG, "LiveViewLocalController created");

                controller = new LiveViewLocalController(context, cam);
            } else {
                Log.d(TAG, "LiveViewPublicController created");

                controller = new LiveViewPublicController(context, cam);
            }
        }

        Log.d(TAG, "createController: mController=" + controller);

        return controller;
    }

    public void
            setListener(Listener listener)
    {
        mListener = listener;
        Log.d(TAG, "addListener: listener=" + listener);
    }

    @Override
    public void
            create(boolean isChangingConfigurations)
    {
    }

    // ----------------------------------------

    @Override
    public void
            createView(boolean isChangingConfigurations)
    {
    }

    // ========================================

    @Override
    public void
            start(boolean isChangingConfigurations)
    {
        Log.d(TAG, "start: isChangingConfigurations=" + isChangingConfigurations);

        // Binding happens only on a real start, not when the host is recreated for a configuration
        // change.
        if (!isChangingConfigurations) {
            bindService();
        }
    }

    // ----------------------------------------

    @Override
    public void
            resume(boolean isChangingConfigurations)
    {
        Log.d(TAG, "resume: isChangingConfigurations=" + isChangingConfigurations);

        // On a real resume the receivers come back, and an online camera restarts streaming and
        // queries its angle. On a configuration change only the existing player resumes, so the
        // stream stays open.
        if (!isChangingConfigurations) {
            registerBroadcastReceiver();

            // Check cam status
            if (mCam.getState() == CamStatus.ONLINE) {
                startStreaming();

                getRotorAngle();
            }
        } else {
            // Play video when configuration changed
            if (mPlayer != null)
                mPlayer.onResume();
        }
    }

    @Override
    public void
            pause(boolean isChangingConfigurations)
    {
        Log.d(TAG, "pause: isChangingConfigurations=" + isChangingConfigurations);

        // On a real pause the receivers are removed first, then stopAll tears down playback,
        // keep-alive and the stream; a configuration change only pauses the player.
        if (!isChangingConfigurations) {
            unregisterBroadcastReceiver();

            stopAll();
        } else {
            // Stop video when configuration changed
            if (mPlayer != null)
                mPlayer.onPause();
        }
    }

    // ========================================

    @Override
    public void
            stop(boolean isChangingConfigurations)
    {
        Log.d(TAG, "stop: isChangingConfigurations=" + isChangingConfigurations);

        if (!isChangingConfigurations) {
            unbindService();
        }
    }

    // ----------------------------------------

    @Override
    public void
            destroyView(boolean isChangingConfigurations)
    {
    }

    // ----------------------------------------

    @Override
    public void
            destroy(boolean isChangingConfigurations)
    {
    }

    // ****************************************
    // public methods - service:
    // ****************************************
    public void
            bindService()
    {
        // empty
    }

    // ----------------------------------------

    public void
            registerBroadcastReceiver()
    {
        Log.d(TAG, "registerBroadcastReceiver: mContext=" + mContext + ", mBroadcastReceiver=" + mBroadcastReceiver);

        IntentFilter iff = new IntentFilter();

        // These are the shared actions; subclasses add their own filters on a separate receiver.
        iff.addAction("action.HTTP.SET_HOME");
        iff.addAction("action.HTTP.GET_CAM_INFO");

        iff.addAction("action.HTTP.GET_LIVE_LOCAL_INFO");

        // LocalBroadcastManager delivers these broadcasts only within the app process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver,
                iff);
    }

    // ----------------------------------------

    public void
            unregisterBroadcastReceiver()
    {
        Log.d(TAG, "unregisterBroadcastReceiver: mContext=" + mContext + ", mBroadcastReceiver=" + mBroadcastReceiver);

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    // ========================================

    public void
            unbindService()
    {
        // empty
    }

    // ****************************************
    // public methods:
    // ****************************************
    public void
            startStreaming()
    {
        // empty
    }

    // ========================================

    public void
            stopStreaming()
    {
        // empty
    }

    // ----------------------------------------

    public void
            getRotorAngle()
    {
        // empty
    }

    // ----------------------------------------

    public void
            setRotorControl(boolean isPanAbsolute, int pan, int tile, int zoom) {
        // empty
    }

    // ****************************************
    // private methods - action:
    // ****************************************
    private void
            recvActionSucceed(Intent intent) {
        // part: action
        String action = intent.getAction();

        // proc: receive
        switch (action) {

            // part: Http action
            case "action.HTTP.SET_HOME":
                // SET_HOME replies carry the new home degree inside an "args" bundle.
                Bundle args = intent.getBundleExtra("args");
                int degree = args.getInt("degree");

                recvHomeAngleUpdated(degree);
                break;

            case "action.HTTP.GET_CAM_INFO":
                String camInfo = intent.getStringExtra("camInfo");

                recvCamInfo(camInfo);
                break;

            case "action.HTTP.GET_LIVE_LOCAL_INFO":
                String camId = intent.getStringExtra("camId");

                // A successful local-info reply counts as available only if its camId matches;
                // recvLocalInfo checks this.
                recvLocalInfo(true, camId);
                break;

            default:
                break;
        }
    }

    // ----------------------------------------

    private void
            recvActionFailed(Intent intent) {
        // part: action
        String action = intent.getAction();

        // proc: receive
        switch (action) {

            // part: Http action
            case "action.HTTP.GET_CAM_INFO":
                // A failed GET_CAM_INFO is reported as a streaming failure with no detail.
                String message = MessageUtil.getErrorMessage(mContext, MessageUtil.ERR_LIVE_GET_MONITOR_INFO);

                showStreamingFailed(message,
                        MessageUtil.ERR_LIVE_GET_MONITOR_INFO,
                        null);
                break;

            case "action.HTTP.GET_LIVE_LOCAL_INFO":
                // A failed local-info check still reports the stored info, flagged as not local.
                // Failed SET_HOME replies fall to default and are ignored.
                recvLocalInfo(false, null);
                break;

            default:
                break;
        }
    }

    // ****************************************
    // public methods - status:
    // ****************************************
    public boolean
            isReady()
    {
        return mIsReady;
    }

    // ========================================

    public int
            getState()
    {
        return mCam.getState();
    }

    public String
            getName()
    {
        return mCam.getName();
    }

    public String
            getSubscription(Resources res)
    {
        return mCam.getSubscription(res);
    }

    public String
            getTimezone()
    {
        return mCam.getTimezone();
    }

    public String
            getSsid(Resources res)
    {
        // Example: an online camera with no known SSID shows the not-available label, and so does
        // an offline camera whatever SSID it last had.
        return (mCam.getState() == CamStatus.ONLINE)
                && (mCam.getWifiSSID() != null)
                ? mCam.getWifiSSID() : res.getString(R.string.lbl_common_not_available);
    }

    public Drawable
            getSignal(Resources res)
    {
        // An offline camera always shows the empty-signal icon, whatever signal was last stored.
        return (mCam.getState() != CamStatus.ONLINE)
                ? res.getDrawable(R.drawable.wifi_signal_none)
                : mCam.getWifiSignalDrawable(res);
    }

    // ----------------------------------------

    public boolean
            isPlaybackLoaded()
    {
        return mIsPlaybackLoaded;
    }

    // ========================================

    public void
            setVideoView(ZoomVideoView videoView)
    {
        // With no player the view is dropped rather than stored.
        if (mPlayer == null) {
            Log.d(TAG, "setVideoView: mPlayer is null");
        } else {
            mVideoView = videoView;

            mPlayer.setVideoView(mVideoView);
        }
    }

    // ****************************************
    // public methods - rotor:
    // ****************************************
    public int
            getCurrentAngle()
    {
        return mPanAngle;
    }

    // ----------------------------------------

    public void
            setCurrentAngle(int degree)
    {
        mPanAngle = degree;
    }

    // ========================================

    public void
            panCenter()
    {
        // Centre is degree 0; the current angle is passed for cameras that need a relative move.
        panDegree(0, mPanAngle);
    }

    // ----------------------------------------

    public void
            panHome()
    {
        panDegree(getHomeAngle(), mPanAngle);
    }

    // ========================================

    public void
            panDegree(int newDegree, int oldDegree)
    {
        // The listener is told before the rotor request is sent.
        if (mListener != null) {
            mListener.onCamPanned();
        }

        // Protocol 1.4 and later take an absolute target, and older cameras take a delta; tilt and
        // zoom are always sent as 0. Example: panning from 90 to a home of 30 sends pan 30 on
        // version 1.4 and pan -60 on version 1.3.
        if (mCam.getProtocolVersion() >= 1.4F) {
            // rotor - absolute
            setRotorControl(true, newDegree, 0, 0);
        } else {
            // rotor - relative
            setRotorControl(false, newDegree - oldDegree, 0, 0);
        }
    }

    // ========================================

    public int
            getHomeAngle()
    {
        // Reads the cached home angle, which changes only when a SET_HOME success reaches
        // recvHomeAngleUpdated.
        return mCam.getPanHome().getDegree();
    }

    public void
            setHomeAngle(int degree)
    {
        Log.d(TAG, "setHomeAngle: degree=" + degree);

        HttpManager httpMgr = HttpManager.getInstance(mContext.getApplicationContext());

        // This only sends the request; the cached home angle is updated later, when the SET_HOME
        // broadcast arrives.
        httpMgr.setHome(degree, mCamId);
    }

    // ****************************************
    // public methods - playback:
    // ****************************************
    public void
            startPlayback(String url)
    {
        if (mPlayer == null) {
            Log.d(TAG, "startPlayback: mPlayer is null");
        } else {
            mPlayer.startPlayback(url);
            mIsPlayerStarted = true;
        }
    }

    // ----------------------------------------

    public void
            stopAll()
    {
        // Clearing this first lets onStateChanged report onPlaybackStarted again after a later
        // restart.
        mIsPlaybackLoaded = false;

        // The order is: local player and socket first, then the keep-alive thread, then the
        // stop-streaming request to the camera.
        stopPlayback();

        stopKeepAlive();

        stopStreaming();
    }

    // ----------------------------------------

    public void
            stopPlayback()
    {
        Log.d(TAG, "stopPlayback: mIsSocketStarted=" + mIsSocketStarted + ", mIsPlayerStarted=" + mIsPlayerStarted);

        if (mPlayer == null) {
            Log.d(TAG, "stopPlayback: mPlayer is null");
        } else {
            // Pause, stop and stopPlayback run only if startPlayback actually started the player.
            if (mIsPlayerStarted) {
                mPlayer.onPause();

                mPlayer.stop();

                mPlayer.stopPlayback();
            }

            // The UDP data source exists only for local streaming, and only once the socket was
            // opened.
            if (mIsSocketStarted && mIsLocal) {
                mPlayer.stopDataSource();
            }
        }
    }

    // ****************************************
    // protected methods - keep-alive:
    // ****************************************
    protected void
            sendKeepAlive()
    {
        // empty
    }

    // ========================================

    protected void
            startKeepAlive()
    {
        Log.d(TAG, "startKeepAlive");

        // Each keep-alive is sent only after a full sleep, so nothing is sent if the thread is
        // interrupted within the first LIVE_KEEP_ALIVE_SLEEP milliseconds.
        mKeepAliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendKeepAlive - IN");

                boolean isStopped = false;

                // while_01:
                while (!isStopped) {
                    try {
                        // An interrupt during the sleep ends the loop. If the interrupt flag is
                        // still set when sleep is next called, sleep throws at once and the loop
                        // ends there.
                        Thread.sleep(LIVE_KEEP_ALIVE_SLEEP);
                    } catch (InterruptedException e) {
                        isStopped = true;
                    }

                    if (isStopped) {
                        break;
                    }

                    sendKeepAlive();
                } // while_01:
                // The field is cleared on exit so stopKeepAlive skips a finished thread.
                mKeepAliveThread = null;
                Log.d(TAG, "sendKeepAlive - OUT");
            }
        });

        mKeepAliveThread.start();
    }

    // ----------------------------------------

    protected void
            stopKeepAlive()
    {
        Log.d(TAG, "stopKeepAlive");

        if (mKeepAliveThread != null) {
            // This only interrupts; the thread exits by itself at its current or next sleep.
            mKeepAliveThread.interrupt();
        }
    }

    // ****************************************
    // protected methods - display:
    // ****************************************
    protected void
            showStreamingFailed(String message, int error, String errorDetail)
    {
        Log.d(TAG, "showStreamingFailed: message=" + message + ", code=" + error + ", detail=" + errorDetail);

        if (mListener != null) {
            mListener.onStreamingFailed(message, error, errorDetail);
        }
    }

    protected void showDiffNetworkStreamingFailed()
    {
        Log.d(TAG, "showDiffNetworkStreamingFailed");
        if (mListener != null) {
            mListener.onDiffNetworkStreamingFailed();
        }
    }

    // ****************************************
    // protected methods - action:
    // ****************************************
    protected void
            recvKeepAlive(Intent intent)
    {
        String status = intent.getStringExtra("status");

        String ssid = intent.getStringExtra("ssid");
        // A value of -1 marks a missing signal, and showKeepAlive then leaves the cached Wi-Fi
        // values unchanged.
        int signal = intent.getIntExtra("signal", -1);

        showKeepAlive(ssid, signal);
    }

    // ----------------------------------------

    protected void
            recvRotorAngle(Intent intent)
    {
        // A missing angle yields LIVE_PAN_NOT_READY, which showRotorAngle stores as the current
        // angle.
        int angle = intent.getIntExtra("angle", LIVE_PAN_NOT_READY);

        Log.d(TAG, "recvRotorAngle: angle=" + angle);

        showRotorAngle(angle);
    }

    protected void
            recvRotorControl(Intent intent)
    {
        // After a rotor move, a fresh angle query updates mPanAngle through recvRotorAngle.
        getRotorAngle();
    }

    // ****************************************
    // protected methods - display:
    // ****************************************
    protected void
            showKeepAlive(String ssid, int signal)
    {
        // The cached SSID and signal are updated only when both are present; the listener is told
        // either way.
        if (ssid != null && signal != -1) {
            mCam.setWifiSSID(ssid);
            mCam.setWifiSignal(signal);
        }

        if (mListener != null) {
            mListener.onKeepAliveReceived(ssid, signal);
        }
    }

    // ----------------------------------------

    protected void
            showRotorAngle(int angle)
    {
        mPanAngle = angle;

        if (mListener != null) {
            mListener.onRotorAngleReceived(angle);
        }
    }

    // ****************************************
    // private methods:
    // ****************************************
    private void
            initController()
    {
        Log.d(TAG, "initController: mCamId=" + mCamId);

        // Keeps mCam non-null so the getters and the local subclass can read it.
        if (mCam == null) {
            mCam = new Cam();
        }

        // The password is copied once here; a Cam replaced later by recvCamInfo does not change
        // it.
        mPassword = mCam.getPassword();

        mPanAngle = LIVE_PAN_NOT_READY;

        mIsReady = true;
    }

    // ----------------------------------------

    private void
            initPlayer() {
        mPlayer = new VideoPlayer();

        // Registering this lets the player call back onStateChanged and onError.
        mPlayer.addListener(this);
    }

    // ****************************************
    // private methods - response:
    // ****************************************
    private void recvHomeAngleUpdated(int degree)
    {
        Log.d(TAG, "recvHomeAngleUpdated: degree=" + degree);

        // Updating the cached home angle from the reply lets getHomeAngle and panHome use the new
        // value.
        mCam.getPanHome().setDegree(degree);

        if (mListener != null) {
            mListener.onHomeAngleUpdated(degree);
        }
    }

    // ========================================

    public void
            getCamInfo()
    {
        Log.d(TAG, "getCamInfo: mCamId=" + mCamId);

        HttpManager httpMgr = HttpManager.getInstance(mContext.getApplicationContext());

        // The result arrives as a GET_CAM_INFO broadcast, handled by recvCamInfo only while the
        // receiver is registered after a real resume.
        httpMgr.getCamInfo(mCamId);
    }

    public String getSalesHotline() {
        return SettingsManager.getInstance(mContext).getProductInfo().getSalesHotline();
    }

    // ----------------------------------------

    private void
            recvCamInfo(String camInfo)
    {
        Log.d(TAG, "recvCamInfo() - info = " + camInfo);

        // The raw string is kept for recvLocalInfo to hand to the listener, and the model is
        // reparsed for the getters.
        mCamInfo = camInfo;

        mCam = Cam.parseCamInfo(camInfo);
    }

    private void
            recvLocalInfo(boolean isAvailable, String camId)
    {
        Log.d(TAG, "recvLocalInfo: mCamId=" + mCamId + ", isLocal=" + isAvailable + ", camId=" + camId);

        // Availability is downgraded when the reply has no camId or names another camera. Example:
        // mCamId "A" and reply camId "B" give isAvailable false.
        if (isAvailable) {
            if (camId == null) {
                Log.e(TAG, "recvLocalInfo: camId is null");

                isAvailable = false;
            } else if (!mCamId.equals(camId)) {
                Log.e(TAG, "recvLocalInfo: camId do not match, mCamId=" + mCamId + ", camId=" + camId);

                isAvailable = false;
            }
        }

        // Nothing is reported until GET_CAM_INFO has succeeded, because the listener needs the
        // info string.
        if (mCamInfo == null) {
            Log.e(TAG, "recvLocalInfo: mCamInfo is null, mCamId=" + mCamId);
        } else {
            if (mListener != null) {
                mListener.onCamInfoReceived(mCamId, mCamInfo, isAvailable);
            }
        }
    }

    // ****************************************
    // VideoPlayer.Listener:
    // ****************************************
    @Override
    public void
            onStateChanged(boolean playWhenReady, int playbackState)
    {
        // STATE_ENDED is only logged and does not call the listener.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            Log.d(TAG, "onStateChanged: failed - playbackState=END");
        } else if (!mIsPlaybackLoaded && playWhenReady && (playbackState == ExoPlayer.STATE_READY)) {
            Log.d(TAG, "onStateChanged: playbackState=READY");

            // Setting this makes later READY states skip the callback until stopAll clears it.
            mIsPlaybackLoaded = true;

            if (mListener != null) {
                mListener.onPlaybackStarted();
            }
        }
    }

    public Cam getCam() {
        return mCam;
    }

    @Override
    public void
            onError(Exception error)
    {
        // Every player exception maps to the same generic error code; the exception itself is not
        // passed on.
        int errorType = MessageUtil.ERR_LIVE_EXOPLAYER_ERROR;

        String message = MessageUtil.getErrorMessage(mContext, errorType);

        if (mListener != null) {
            mListener.onPlaybackError(message, errorType, null);
        }
    }

    // ****************************************

} // class LiveViewController
