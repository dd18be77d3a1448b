/*
 * Runs a live view whose media travels over an ICE connection and whose control messages go to the
 * camera over XMPP. startStreaming asks IceService for a local candidate; the GET_LOCAL broadcast
 * sends the local credential to the camera and arms a 9-second timer; the camera's START_STREAMING
 * reply cancels the timer, stores the session and remote credential, and gives the remote
 * candidate to IceService; a CHECK_COMM broadcast with state COMPLETED passes the ICE socket to
 * the player, then playback and keep-alive begin. Every result arrives as a local broadcast, and
 * the receiver routes it by its status extra, so registerBroadcastReceiver has to run before these
 * steps.
 */
package com.altara.FusionHome.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.ice.IceService;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.xmpp.XmppHelper;

import java.net.DatagramSocket;

import org.ice4j.ice.IceProcessingState;

public class LiveViewPublicController extends LiveViewController {
    private static final String TAG = "LiveViewPublic";

    private static final boolean LIVE_ICE_IS_RELIABLE = true;

    /* XMPP related variables */
    private String mXmppId;

    /* ICE related variables */
    private IceService mService;
    /**
     * Set from the return value of bindService and set again in onServiceConnected; unbindService
     * only acts while it is true, so a second unbindService call does nothing.
     */
    private boolean mIsServiceBound;
    // Used for getLocalCandidate() at launch if mService is
    // unavailable (bind of IceService is still in progress).
    private boolean mIsServiceMissing;
    /**
     * Reliability flag from the camera's start reply; it selects the player's UDP data source mode
     * and is sent back when streaming stops.
     */
    private boolean mIsReliable;

    /**
     * Credential from the GET_LOCAL broadcast; it is sent to the camera when streaming starts and
     * again when it stops.
     */
    private String mLocalCredential;
    private String mRemoteCredential;

    /**
     * Duration and tick interval are both 9000 ms and onTick is empty, so only onFinish matters:
     * if no start reply, success or failure, cancels the timer within 9 s of the local credential
     * being sent, a start timeout is reported.
     */
    private static final long VIDEO_REQUEST_TIMEOUT = 9000; //ms
    CountDownTimer mVideoRequestTimer = new CountDownTimer(VIDEO_REQUEST_TIMEOUT, VIDEO_REQUEST_TIMEOUT) {
        public void onTick(long millisUntilFinished) {
            // not used
        }

        public void onFinish() {
            // Only the timeout error id is passed here, with no looked-up message text, unlike the
            // start-failure path in recvActionFailed.
            showStreamingFailed("", MessageUtil.ERR_LIVE_PUBLIC_START_TIMEOUT, "");
        }
    };

    public LiveViewPublicController(Context context, String camData) {
        super(context, false, camData);
        // initController reads mCam, so it runs after the superclass constructor has returned.
        initController();
    }

    public LiveViewPublicController(Context context, Cam cam) {
        super(context, cam, false);
        initController();
    }

    @Override
    public void bindService() {
        Log.d(TAG, "bindService: mServiceConnection=" + mServiceConnection);

        Intent intent = new Intent(mContext, IceService.class);
        // Binding is asynchronous: mService is only set later in onServiceConnected and may still
        // be null when startStreaming runs.
        mIsServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void registerBroadcastReceiver() {
        super.registerBroadcastReceiver();

        Log.d(TAG, "registerBroadcastReceiver: mContext=" + mContext + ", mBroadcastReceiver" + mBroadcastReceiver);

        IntentFilter iff = new IntentFilter();
        iff.addAction("com.altara.FusionHome.ice.action.GET_LOCAL");
        iff.addAction("com.altara.FusionHome.ice.action.CHECK_COMM");
        iff.addAction("com.altara.FusionHome.ice.action.PROC_FAILED");
        iff.addAction(XmppActionId.ACTION_XMPP_START_STREAMING_PUBLIC);
        iff.addAction(XmppActionId.ACTION_XMPP_STOP_STREAMING_PUBLIC);
        iff.addAction(XmppActionId.ACTION_XMPP_KEEP_ALIVE_PUBLIC);
        iff.addAction(XmppActionId.ACTION_XMPP_GET_ROTOR_ANGLE_PUBLIC);
        iff.addAction(XmppActionId.ACTION_XMPP_SET_ROTOR_CONTROL_PUBLIC);
        // ICE and XMPP actions share one receiver. A successful STOP_STREAMING broadcast matches
        // no case in recvActionSucceed and is dropped; a failed one maps to ACTION_ID_OTHERS.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, iff);
    }

    @Override
    public void unregisterBroadcastReceiver() {
        super.unregisterBroadcastReceiver();

        Log.d(TAG, "unregisterBroadcastReceiver: mContext=" + mContext + ", mBroadcastReceiver=" + mBroadcastReceiver);

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void unbindService() {
        if (mIsServiceBound) {
            Log.d(TAG, "unbindService: mServiceConnection=" + mServiceConnection);

            // mService is cleared together with the binding so later code cannot use a service
            // this controller no longer holds.
            mContext.unbindService(mServiceConnection);
            mService = null;
            mIsServiceBound = false;
        }
    }

    /**
     * Returns at once. A false return from the static getLocalCandidate means the service is not
     * ready yet, so the flag defers the request to onServiceConnected.
     */
    @Override
    public void startStreaming() {
        Log.d(TAG, "startStreaming - IN");

        /* Start STUN candidate harvesting. Once candidate IP and
           port are acquired, an intent will occur for calling
           XmppHelper.startIceStreaming. */
        if ( ! IceService.getLocalCandidate())
            mIsServiceMissing = true;
    }

    @Override
    public void stopStreaming() {
        Log.d(TAG, "stopStreaming - IN");

        // mSession and mLocalCredential are only meaningful after the camera has confirmed a
        // session, so the stop message is sent only in that case.
        if (mIsStreamingStarted) {
            XmppHelper.stopIceStreaming(mContext, mXmppId, mSession,
                    mPassword, mLocalCredential, mIsReliable);
        }
        // ICE is torn down in every case, and the timer is cancelled so a pending start timeout
        // cannot report a failure after the user has stopped.
        IceService.stopIce();
        stopVideoRequestTimer();
    }

    @Override
    public void sendKeepAlive() {
        // Uses the session id stored by recvStreamingStarted.
        XmppHelper.keepAlive(mContext, mXmppId, mSession, mPassword);
    }

    @Override
    public void getRotorAngle() {
        Log.d(TAG, "getRotorAngle: mCamId=" + mCamId);

        // Rotor requests carry only the XMPP id and password, not the session, so they do not
        // depend on streaming having started.
        XmppHelper.getRotorAngle(mContext, mXmppId, mPassword);
    }

    @Override
    public void setRotorControl(boolean isPanAbsolute, int pan, int tile, int zoom) {
        Log.d(TAG, "setRotorControl: mCamId=" + mCamId + ", isPanAbsolute=" + isPanAbsolute
                    + ", pan=" + pan + ", tile=" + tile + ", zoom=" + zoom);

        XmppHelper.setRotorControl(mContext, mXmppId, mPassword, isPanAbsolute, pan, tile, zoom);
    }

    /**
     * Handles broadcasts whose status is not "fail"; each case moves the start sequence one step
     * forward.
     */
    private void recvActionSucceed(Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "recvActionSucceed: action=" + action);
        switch (action) {
        case "com.altara.FusionHome.ice.action.GET_LOCAL":
            String credential = intent.getStringExtra("credential");
            recvLocalCandidate(credential);
            // The timer starts only after the start request has gone to the camera, so the 9 s
            // covers the camera's reply alone.
            startVideoRequestTimer();
            break;
        case "com.altara.FusionHome.ice.action.CHECK_COMM":
            String state = intent.getStringExtra("state");
            // Intermediate ICE states are ignored; only COMPLETED leads on to playback.
            if (state.equals(IceProcessingState.COMPLETED.toString())) {
                DatagramSocket socket = IceService.getIceSocket();
                recvIceCompleted(socket);
            }
            break;
        case XmppActionId.ACTION_XMPP_START_STREAMING_PUBLIC:
            // Cancelled first, so a reply that arrives just before the deadline does not also
            // trigger a timeout failure.
            stopVideoRequestTimer();
            String session = intent.getStringExtra("session");
            // A reply without a "reliable" extra is treated as unreliable.
            boolean isReliable = intent.getBooleanExtra("reliable", false/*defaultValue*/);
            String credentialExtra = intent.getStringExtra("credential");
            recvStreamingStarted(session, isReliable, credentialExtra);
            break;
        case XmppActionId.ACTION_XMPP_KEEP_ALIVE_PUBLIC:
            recvKeepAlive(intent);
            break;
        case XmppActionId.ACTION_XMPP_GET_ROTOR_ANGLE_PUBLIC:
            recvRotorAngle(intent);
            break;
        case XmppActionId.ACTION_XMPP_SET_ROTOR_CONTROL_PUBLIC:
            recvRotorControl(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Failures are mapped in two steps, action string to one of these ids and then id to handling,
     * so several strings could share one outcome.
     */
    private static final int ACTION_ID_OTHERS = 0;
    private static final int ACTION_ID_START_STREAMING = 1;
    private static final int ACTION_ID_KEEP_ALIVE = 2;
    private static final int ACTION_ID_PROC_FAILED = 3;
    private static final int ACTION_ID_GET_ROTOR_ANGLE = 4;
    private static final int ACTION_ID_SET_ROTOR_CONTROL = 5;
    private void recvActionFailed(Intent intent) {
        int actionId = ACTION_ID_OTHERS;
        String action = intent.getAction();
        // Missing code or error extras read as -1.
        int code = intent.getIntExtra("code", -1);
        int error = intent.getIntExtra("error", -1);
        String description = intent.getStringExtra("description");

        Log.d(TAG, "recvActionFailed: action=" + action + ", code=" + code + ", error=" + error + ", description=" + description);

        String errMsg = "";
        switch (action) {
        case XmppActionId.ACTION_XMPP_START_STREAMING_PUBLIC:
            actionId = ACTION_ID_START_STREAMING;
            break;
        case XmppActionId.ACTION_XMPP_KEEP_ALIVE_PUBLIC:
            actionId = ACTION_ID_KEEP_ALIVE;
            break;
        case "com.altara.FusionHome.ice.action.PROC_FAILED":
            actionId = ACTION_ID_PROC_FAILED;
            break;
        case XmppActionId.ACTION_XMPP_GET_ROTOR_ANGLE_PUBLIC:
            actionId = ACTION_ID_GET_ROTOR_ANGLE;
            break;
        case XmppActionId.ACTION_XMPP_SET_ROTOR_CONTROL_PUBLIC:
            actionId = ACTION_ID_SET_ROTOR_CONTROL;
            break;
        default:
            break;
        }

        switch (actionId) {
        case ACTION_ID_START_STREAMING:
            stopVideoRequestTimer();
            // An error of 0 is shown as a start timeout with the localized message; any other
            // value, for example -1 when the extra is missing, is shown as a failure on a
            // different network.
            if (error == 0) {
                errMsg = MessageUtil.getErrorMessage(mContext, MessageUtil.ERR_LIVE_PUBLIC_START_TIMEOUT);
                showStreamingFailed(errMsg, error, null/*xmppDesc*/);
            } else {
                showDiffNetworkStreamingFailed();
            }
            break;
        case ACTION_ID_KEEP_ALIVE:
            // Only error -3 stops the whole session; every keep-alive failure, including error 0,
            // still shows "Not Available" with value 0.
            if (error != 0) {
                if (error == -3) {
                    stopAll();
                }
            }
            showKeepAlive("Not Available", 0);
            break;
        case ACTION_ID_PROC_FAILED:
            String detail = intent.getStringExtra("detail");
            // Three ICE errors share the generic ICE failure message and a timeout gets its own;
            // for any other error errMsg stays "" but the failure is still shown with the code and
            // detail.
            if (error == IceService.ERR_ICE_PROC_FAILED ||
                error == IceService.ERR_ICE_NO_LOCAL ||
                error == IceService.ERR_ICE_NO_REMOTE) {
                errMsg = MessageUtil.getErrorMessage(mContext, MessageUtil.ERR_LIVE_ICE_FAIL);
            } else if (error == IceService.ERR_ICE_TIMEOUT) {
                errMsg = MessageUtil.getErrorMessage(mContext, MessageUtil.ERR_LIVE_ICE_TIMEOUT);
            }
            showStreamingFailed(errMsg, code, detail);
            break;
        // Rotor failures are logged above and otherwise ignored.
        case ACTION_ID_GET_ROTOR_ANGLE:
            break;
        case ACTION_ID_SET_ROTOR_CONTROL:
            break;
        case ACTION_ID_OTHERS:
        default:
            break;
        }
    }

    private void initController() {
        Log.d(TAG, "initController: mCamId=" + mCamId);

        // The camera's XMPP id is the destination of every message this controller sends.
        mXmppId = mCam.getXmppId();
    }

    private void recvLocalCandidate(String localCredential) {
        Log.d(TAG, "recvLocalCandidate: credential=" + localCredential);

        // Kept so that stopStreaming can send the same credential back.
        mLocalCredential = localCredential;
        /* Notify local candidate to remote agent. Once XmppHelper.startIceStreaming
           is finished, an intent will occur for calling recvStreamingStarted(). */
        XmppHelper.startIceStreaming(mContext, mXmppId, mPassword, mLocalCredential, true /*forPublic*/);
    }

    private void recvStreamingStarted(String session, boolean isReliable, String credential) {
        Log.d(TAG, "recvStreamingStarted: session=" + session + ", isReliable=" + isReliable
                + ", credential=" + credential);

        // This flag lets stopStreaming send the stop message.
        mIsStreamingStarted = true;
        mSession = session;
        mIsReliable = isReliable;
        mRemoteCredential = credential;

        /* Set remote candidate to the ICE-Media Stream */
        IceService.addRemoteCandidate(mRemoteCredential);
    }

    private void recvIceCompleted(DatagramSocket socket) {
        Log.d(TAG, "recvIceCompleted: socket=" + socket);

        // The player reads from the socket directly, so the URI is only a placeholder scheme.
        mUri = "udp://"; // URI isn't needed.
        // If the player cannot use the socket (-1), playback and keep-alive never start and
        // mIsSocketStarted stays false.
        if (mPlayer.startUdpDataSource(socket, mIsReliable) == -1) {
            Log.e(TAG, "recvIceCompleted: failed - no UDP data source");
            return;
        }
        mIsSocketStarted = true;

        startPlayback(mUri);
        startKeepAlive();
    }

    // Timer related
    public void stopVideoRequestTimer() {
        Log.d(TAG, "Timer stop.");
        // Cancelling a timer that is not running has no effect, so this can be called from any
        // stop or reply path.
        mVideoRequestTimer.cancel();
    }

    public void startVideoRequestTimer() {
        Log.d(TAG, "Timer start.");
        // start() restarts the countdown from the full 9 s even if it was already running.
        mVideoRequestTimer.start();
    }

    /* Service Connection to IceService */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to IceService, cast the IBinder and get IceService instance.
            IceService.IceBinder binder = (IceService.IceBinder) service;
            mService = binder.getService();
            Log.d(TAG, "onServiceConnected, mService=" + mService + ", mServiceConnection=" + this);
            mIsServiceBound = true;

            // Runs the candidate request that startStreaming could not make because the service
            // was not yet bound.
            if (mIsServiceMissing) {
                /* Start STUN candidate harvesting. Once candidate IP and
                   port are acquired, an intent will occur for calling
                   XmppHelper.startIceStreaming. */
                IceService.getLocalCandidate();
                // Cleared so a later reconnection does not request a candidate a second time.
                mIsServiceMissing = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is dropped; mIsServiceBound stays true so unbindService
            // still releases the binding.
            Log.d(TAG, "onServiceDisconnected");
            // The binding stays until unbindService, which still has to release it.
            mService = null;
        }
    };

    /* XMPP related constants and Receivers */
    private class XmppActionId {
        /**
         * Actions broadcast when XMPP replies arrive for a public live view; the same strings are
         * registered in the filter and matched in both handlers.
         */
        public static final String ACTION_XMPP_START_STREAMING_PUBLIC = "com.altara.FusionHome.public.action.XMPP.START_STREAMING";
        public static final String ACTION_XMPP_STOP_STREAMING_PUBLIC = "com.altara.FusionHome.public.action.XMPP.STOP_STREAMING";
        public static final String ACTION_XMPP_KEEP_ALIVE_PUBLIC = "com.altara.FusionHome.public.action.XMPP.KEEP_ALIVE";
        public static final String ACTION_XMPP_GET_ROTOR_ANGLE_PUBLIC = "com.altara.FusionHome.public.action.XMPP.GET_ROTOR_ANGLE";
        public static final String ACTION_XMPP_SET_ROTOR_CONTROL_PUBLIC = "com.altara.FusionHome.public.action.XMPP.SET_ROTOR_CONTROL";
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            Log.d(TAG, "BroadcastReceiver: action=" + intent.getAction() + ", status=" + status);

            // Only the status "fail" counts as failure; any other status is handled as success.
            if (status.equals("fail")) {
                recvActionFailed(intent);
            } else {
                recvActionSucceed(intent);
            }
        }
    };
}
