/*
 * Runs the step that joins the camera's own access point during Wi-Fi setup. The access point, the
 * new-setup and manual flags and an optional earlier session arrive through the arguments, and
 * onCreate hands them to a ConnCamController. Each onResume restarts the controller's connect
 * attempt, and each onPause pauses it. The controller reports back through the callbacks, which
 * pass success and Wi-Fi loss on to the host activity. Failures of the session or network-list
 * steps open a non-cancelable dialog offering retry or quit. The host activity must implement
 * Listener or onAttach throws.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altara.FusionHome.R;
import com.altara.FusionHome.controller.ConnCamController;
import com.altara.FusionHome.util.MessageUtil;

/**
 * Implements the controller's listener so connection results arrive here; mListener is the host
 * activity, which receives the forwarded results.
 */
public class ConnectCamFragment extends Fragment implements ConnCamController.Listener {
    public static final String TAG = "ConnectCamFragment";
    private static final String PARAM_CAM_AP = "cam_ap";
    private static final String PARAM_IS_NEW_SETUP = "is_new_setup";
    private static final String PARAM_OLD_SESSION = "old_session";
    private static final String PARAM_IS_MANUAL = "is_manual";

    private String mCamAp;
    private boolean mIsNewSetup;
    private String mOldSession;
    /**
     * Holds the most recent failure dialog so onPause can dismiss it.
     */
    private AlertDialog mAlertDialog;
    private boolean mIsManual;
    private ConnCamController mController;

    private Listener mListener;


    /**
     * Shortcut for the automatic flow: manual is false and there is no earlier session.
     */
    public static ConnectCamFragment newInstance(String ap, boolean isNewSetup) {
        return newInstance(ap, isNewSetup, false, null);
    }

    /**
     * Values go into the argument Bundle, not straight into fields, so they survive the system
     * recreating the fragment; onCreate reads them back. oldSession may be null.
     */
    public static ConnectCamFragment newInstance(String ap, boolean isNewSetup, boolean isManual, @Nullable String oldSession) {
        ConnectCamFragment fragment = new ConnectCamFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_CAM_AP, ap);
        args.putBoolean(PARAM_IS_NEW_SETUP, isNewSetup);
        args.putString(PARAM_OLD_SESSION, oldSession);
        args.putBoolean(PARAM_IS_MANUAL, isManual);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement Listener fails here at attach time, with the activity
        // named in the message, rather than at the first callback.
        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement Listener");
        }

        Log.i(TAG, "onAttach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults (null and false), and the controller
        // below is still built from them.
        if (getArguments() != null) {
            mCamAp = getArguments().getString(PARAM_CAM_AP);
            mIsNewSetup = getArguments().getBoolean(PARAM_IS_NEW_SETUP);
            mOldSession = getArguments().getString(PARAM_OLD_SESSION);
            mIsManual = getArguments().getBoolean(PARAM_IS_MANUAL, false);

        }

        // Built once per fragment instance; this fragment is set as its listener here and removed
        // again in onDestroy.
        mController = new ConnCamController(getActivity(), mIsNewSetup, mCamAp, mIsManual, mOldSession);
        mController.setListener(this);

        Log.i(TAG, "onCreate - mCamAp= "+mCamAp+", mIsNewSetup= "+mIsNewSetup+", mOldSession= "+mOldSession);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_cam, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()");

        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_connecting_to_monitor));
        }

        // The controller is resumed before the connect attempt starts, and both run on every
        // resume, so returning to this screen restarts the attempt.
        mController.resume();
        mController.startConnectCam();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");
        // Pausing also dismisses any open failure dialog, so it does not stay on screen while the
        // fragment is paused.
        mController.pause();

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
        // The listener is cleared before the reference is dropped, so later controller callbacks
        // no longer reach this fragment.
        mController.setListener(null);
        mController = null;
    }

    @Override
    public void onCamConnected(String session, String camId, String camEnv, String wifiListString, String camAp) {
        if (mListener != null) {
            mListener.onCamApConnected(session, camId, camEnv, wifiListString, camAp);
        }
    }

    @Override
    public void onActionFailed(String action, int errCode, @Nullable String errMsg) {
        Log.i(TAG, "onActionFailed() - action= "+action+", response= "+errMsg+", code= "+errCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (action) {
            case "action.HTTP.SETUP_GET_CAM_SESSION":
                if (errCode==-1) {
                    mAlertDialog = builder.setMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_WIFI_SETUP_GET_SESSION_TIMEOUT))
                        .setPositiveButton(R.string.btn_common_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying the session step calls loginAPmode on the controller
                                // instead of restarting the whole connect attempt.
                                mController.loginAPmode();
                            }
                        })
                        .setNegativeButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onTerminateWifiSetup();
                                }
                            }
                        })
                        .setCancelable(false).create();
                    mAlertDialog.show();
                } else {
                    mAlertDialog = builder.setMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_WIFI_SETUP_GET_SESSION_FAIL))
                        .setNeutralButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onTerminateWifiSetup();
                                }
                            }
                        })
                        .setCancelable(false).create();
                    mAlertDialog.show();
                }
                break;
            case "action.HTTP.SETUP_GET_WIFI_LIST":
                if (errCode==-1) {
                    mAlertDialog = builder.setMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_WIFI_SETUP_GET_WIFI_LIST_TIMEOUT))
                        .setPositiveButton(getString(R.string.btn_common_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying repeats only the network-list request; the earlier
                                // steps are not redone.
                                mController.getWifiList();
                            }
                        })
                        .setNegativeButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onTerminateWifiSetup();
                                }
                            }
                        })
                        .setCancelable(false).create();
                    mAlertDialog.show();
                } else {
                    mAlertDialog = builder.setMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_WIFI_SETUP_GET_WIFI_LIST_FAIL))
                        .setNeutralButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mListener.onTerminateWifiSetup();
                            }
                        })
                        .setCancelable(false).create();
                    mAlertDialog.show();
                }
                break;
            default:
                Log.i(TAG, "actionFailed() - unhandled action= "+action);
        }
    }

    @Override
    public void onWifiDisconnected() {
        Log.i(TAG, "onWifiDisconnected() ");

        if (mListener != null) {
            mListener.onWifiDisconnected();
        }
    }


    /**
     * Implemented by the host activity, which owns moving between setup steps and ending setup.
     */
    public interface Listener {
        void onActionBarTitleChange(String title);
        void onCamApConnected(String session, String camId, String environment, String wifiListString, String camAp);
        void onWifiDisconnected();
        void onTerminateWifiSetup();
    }
}
