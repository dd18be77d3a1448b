/*
 * Routes local broadcasts about cams to one Listener for a cams screen. Cam list and standby
 * replies, XMPP presence changes and rotor control replies all arrive through a single receiver.
 * The receiver updates the CamsManager obtained from the base class, then hands the listener
 * either a fresh copy of the cam list or a success or failure callback. Pan calibration is tracked
 * by a flag and a five-second timer: resetPanning sets the flag and starts the timer, and either
 * the rotor control reply or the timer's finish ends the wait. The receiver must be registered and
 * unregistered with the same activity, and resume and pause restart or cancel the timer.
 */
package com.altara.FusionHome.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.ApptentiveConnector;
import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.xmpp.XmppFriend;
import com.altara.FusionHome.xmpp.XmppHelper;

import java.util.ArrayList;

/**
 * The survey callback is implemented only to log events, and it receives them only between
 * addOnSurveyCompleteListener and removeOnSurveyCompleteListener.
 */
public class CamsFragmentController extends FragmentController implements ApptentiveConnector.OnSurveyCompletedListener {

    public static final String TAG = "CamsFragmentController";

    /**
     * Taken from the base class, which has already set it by the time this constructor body runs.
     */
    private CamsManager mCamsManager;

    private Listener mListener;

    /**
     * True from resetPanning until the first rotor control reply. Rotor control replies are
     * reported only while it is true, and resume restarts the timer only while it is true.
     */
    private boolean mIsCalibrating = false;
    /**
     * Milliseconds, used as both the timer's total length and its tick interval, so the timer acts
     * as a single five-second timeout.
     */
    private static final int CALIBRATE_TIMEOUT = 5000;

    public CamsFragmentController(Context context) {
        super(context);
        mCamsManager = getCamsManager();
    }

    public void addOnSurveyCompleteListener() {
        ApptentiveConnector.addOnSurveyCompleteListener(this);
    }

    public void removeOnSurveyCompleteListener() {
        ApptentiveConnector.removeOnSurveyCompleteListener(this);
    }

    public void registerBroadcastReceiver(Activity activity) {
        // These four actions are exactly the four cases the receiver switches on, so a new case
        // there also needs its action added here.
        IntentFilter iff = new IntentFilter("com.altara.FusionHome.xmpp.action.XMPP.PRESENCE_CHANGED");
        iff.addAction("action.HTTP.GET_CAM_LIST");
        iff.addAction("action.HTTP.SET_CAM_STANDBY");
        iff.addAction("com.altara.FusionHome.public.action.XMPP.SET_ROTOR_CONTROL");
        // Registered with LocalBroadcastManager, so only intents sent locally within the app
        // process reach the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadCastReceiver, iff);
    }

    public void unRegisterBroadcastReceiver(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadCastReceiver);
    }

    /**
     * @return whether a calibration process is started and not finished
     */
    public boolean isCalibrating() {
        return mIsCalibrating;
    }

    /**
     * This function just sets the state flag, but will not trigger any other action.
     *
     * @param isCalibrating state that indicates if currently is performing a calibration
     * @return this object for chain calling
     */
    public CamsFragmentController setIsCalibrating(boolean isCalibrating) {
        mIsCalibrating = isCalibrating;
        return this;
    }

    public void getCamList(Context context) {
        // Only sends the request; the outcome comes back later as the action.HTTP.GET_CAM_LIST
        // broadcast, which reaches the listener only while the receiver is registered.
        HttpManager.getInstance(context.getApplicationContext()).getCamList();
    }

    public void getStoredCamList() {
        // Nothing is reported for an empty stored list or when no listener is set. The listener
        // gets a new ArrayList of its own, though the Cam objects in it are still the ones
        // CamsManager holds.
        if (!mCamsManager.getCamsList().isEmpty() && mListener != null) {
            mListener.onCamListChange(new ArrayList<>(mCamsManager.getCamsList()), false);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isLocalCam(String camId) {
        Boolean isLocal = mCamsManager.getLocalsList().get(camId);
        // An id with no entry in the locals map yields null, which counts as not local, so an
        // unknown cam id returns false.
        isLocal = (isLocal != null) ? isLocal : false;
        return isLocal;
    }

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("status");
            Log.d(TAG, "BroadcastReceiver: action=" + action + ", status=" + status);
            // The code defaults to -1 when absent. With a listener set, code 419 ends handling
            // here for every action; without a listener, the intent goes on to the switch.
            int code = intent.getIntExtra("code", -1);
            if (code == 419 && mListener != null) {
                //should handle unauthenticated requests
                mListener.onCookieUnauthorized();
                return;
            }
            switch (action) {
                case "com.altara.FusionHome.xmpp.action.XMPP.PRESENCE_CHANGED": {
                    // A missing state extra counts as offline; the name extra is only read for
                    // logging.
                    int state = intent.getIntExtra("state", XmppFriend.OFFLINE);
                    String xmppId = intent.getStringExtra("userid");
                    String camId = intent.getStringExtra("name");
                    Log.d(TAG, "PresenceChanged: xmppId=" + xmppId
                            + ", camId=" + camId
                            + ", state=" + XmppFriend.stateToString(state)
                            + ", status=" + status);
                    // only cam ids start with "c"
                    if (!xmppId.startsWith("c")) break;
                    // Applies the new presence state to the cam matched by XMPP id, then reports
                    // the whole list as not coming from the web.
                    mCamsManager.setStateByXMPPID(xmppId, state);
                    if (mListener != null) {
                        mListener.onCamListChange(new ArrayList<>(mCamsManager.getCamsList()),
                                false);
                    }
                    break;
                }
                case "action.HTTP.GET_CAM_LIST": {
                    // The broadcast carries only a status. On success the listener gets a copy of
                    // CamsManager's current list with isFromWeb true; on any other status it gets
                    // onGetCamListFail.
                    if (status.equals("success")) {
                        if (mListener != null) {
                            mListener.onCamListChange(new ArrayList<>(mCamsManager.getCamsList()),
                                    true);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onGetCamListFail();
                        }
                    }
                    break;
                }
                case "action.HTTP.SET_CAM_STANDBY": {
                    if (status.equals("success")) {
                        // On success the cam id and the new standby value come as top-level
                        // extras, with standby defaulting to false. The matching Cam gets its
                        // standby status set and its switching flag cleared.
                        String cam_id = intent.getStringExtra("cam_id");
                        boolean standby = intent.getBooleanExtra("standby", false);

                        Cam cam = mCamsManager.getCamByCamId(cam_id);
                        cam.getStatus().setIsStandby(standby);

                        mCamsManager.getCamByCamId(cam_id).setIsSwitching(false);
                        if (mListener != null) {
                            mListener.onSetStandbySuccess();
                        }
                        Log.d(TAG, "set_Standby receive");
                    } else {
                        //set standby failed
                        Bundle args = intent.getBundleExtra("args");
                        // On failure the cam id is read from the args bundle instead, so without
                        // that bundle no cam's switching flag is cleared.
                        if (args != null) {
                            String camId = args.getString("cam_id");
                            mCamsManager.getCamByCamId(camId).setIsSwitching(false);
                        }
                        Log.e(TAG, "BroadcastReceiver: setStandby failed");
                        if (mListener != null) {
                            mListener.onSetStandbyFailed();
                        }
                    }

                    // Runs after both branches, so the list with its updated switching flag is
                    // sent whether standby succeeded or failed.
                    if (mListener != null) {
                        mListener.onCamListChange(new ArrayList<>(mCamsManager.getCamsList()),
                                false);
                    }
                    break;
                }

                case "com.altara.FusionHome.public.action.XMPP.SET_ROTOR_CONTROL": {
                    // Rotor control replies that arrive while no calibration is pending are
                    // ignored.
                    if (mIsCalibrating) {
                        mIsCalibrating = false;
                        Log.i(TAG, "panCalibration");
                        // Stops the timeout so its onFinish cannot report a second result for this
                        // calibration.
                        mCalibrationCountDownTimer.cancel();
                        if (mListener != null) {
                            if (status.equals("success")) {
                                mListener.onResetPanningSuccess();
                            } else {
                                //panCalibration failed
                                if (intent.hasExtra("description") &&
                                        intent.getStringExtra("description")
                                                .equals("service-unavailable")) {
                                    // A failure whose description is service-unavailable is
                                    // reported through the same timeout callback the timer uses;
                                    // any other failure, including one with no description, goes
                                    // to onResetPanningFail.
                                    mListener.onResetPanningTimeout();
                                } else {
                                    mListener.onResetPanningFail();
                                }
                                Log.d(TAG, "panCalibration - error code = " + code);
                            }
                        }
                    }
                    break;
                }

                default: {
                    Log.e(TAG, "There is an unhandled local intent on " + TAG);
                    break;
                }
            }
        }
    };

    // countdown timer
    private CountDownTimer mCalibrationCountDownTimer = new CountDownTimer(CALIBRATE_TIMEOUT, CALIBRATE_TIMEOUT) {

        public void onTick(long millisUntilFinished) {
            // not do anything if calibration is done before timeout
        }

        // Reports a timeout when no rotor reply has come within five seconds. mIsCalibrating stays
        // true, so a later reply is still handled and resume starts the timer again.
        public void onFinish() {
            if (mListener != null) {
                mListener.onResetPanningTimeout();
            }
        }
    };

    @Override
    public void onSurveyCompleted(String event, boolean completed) {
        // The survey result changes no cam state and is not passed to the listener.
        Log.d(TAG, "onSurveyCompleted() - " + event + "completed= " + completed);
    }

    /**
     * should be called in onResume.
     */
    public void resume() {
        if (mIsCalibrating) {
            // Starts the full five seconds again rather than the time left when pause was called.
            mCalibrationCountDownTimer.start();
        }
    }

    /**
     * should be called in onPause.
     */
    public void pause() {
        // Cancels only the timer; mIsCalibrating is kept so resume can restart the wait.
        mCalibrationCountDownTimer.cancel();
    }

    public void resetPanning(Context context, Cam selectedCam) {
        // The flag is set before the request is sent, so the reply is handled as a calibration
        // result.
        mIsCalibrating = true;
        XmppHelper.panCalibration(context, selectedCam.getXmppId(), selectedCam.getPassword(),
                0, 0);
        mCalibrationCountDownTimer.start();
    }

    /**
     * All the callback should be run on main thread.
     */
    public interface Listener {
        /**
         * @param camsList  the updated cam list
         * @param isFromWeb indicate the data is from http request
         */
        void onCamListChange(ArrayList<Cam> camsList, Boolean isFromWeb);

        /**
         * Called in place of all other handling when a broadcast carries code 419.
         */
        void onCookieUnauthorized();

        /**
         * Called after the cam's standby and switching state are updated, and followed by
         * onCamListChange.
         */
        void onSetStandbySuccess();

        /**
         * Called when a cam list reply has any status other than success.
         */
        void onGetCamListFail();

        /**
         * Also followed by onCamListChange, which shows the cam's cleared switching flag.
         */
        void onSetStandbyFailed();

        /**
         * Called only while calibrating, when the rotor control reply's status is success.
         */
        void onResetPanningSuccess();

        /**
         * resetPanning failed for a unknown reason.
         */
        void onResetPanningFail();

        /**
         * resetPanning timed out or the device is unavailable
         */
        void onResetPanningTimeout();
    }
}
