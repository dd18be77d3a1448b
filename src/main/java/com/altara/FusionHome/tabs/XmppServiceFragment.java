package com.altara.FusionHome.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.FusionApplication;
import com.altara.FusionHome.xmpp.XmppManager;
import com.altara.FusionHome.xmpp.XmppService;

/**
 * Hidden fragment without a view that follows the XMPP connection state. It reads the state from
 * FusionApplication and from the CONNECTION_CHANGED broadcasts, and tells the host activity
 * through OnDisconnectedListener when the connection drops to DISCONNECTED.
 */
public class XmppServiceFragment extends Fragment {

    public static final String TAG = "XmppServiceFragment";

    private OnDisconnectedListener mListener;

    private FusionApplication mApplication;

    /**
     * Last known state. It stays at DISCONNECTED until the fragment is attached, so the getters
     * can be called right after newInstance.
     */
    private int mConnStatus = XmppManager.DISCONNECTED;
    private boolean mIsXmppConnected = false;

    public interface OnDisconnectedListener {
        void onXmppDisconnected();
    }

    public static XmppServiceFragment newInstance() {
        Log.d(TAG, "newInstance()");
        return new XmppServiceFragment();
    }

    public XmppServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");
        try {
            mListener = (OnDisconnectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnDisconnectedListener");
        }
        mApplication = (FusionApplication) getActivity().getApplication();
        updateConnStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Broadcasts sent while paused are missed, so the state is read again first.
        updateConnStatus();
        IntentFilter filter = new IntentFilter(XmppService.ACTION_XMPP_CONNECTION_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");
        mListener = null;
        mApplication = null;
    }

    /**
     * One of the XmppManager states, e.g. 3 for CONNECTED.
     */
    public int getConnStatus() {
        return mConnStatus;
    }

    public boolean isXmppConnected() {
        return mIsXmppConnected;
    }

    private void updateConnStatus() {
        if (mApplication != null) {
            mConnStatus = mApplication.getXmppState();
            mIsXmppConnected = mApplication.isXmppConnected();
        }
        Log.d(TAG, "updateConnStatus: status=" + XmppManager.statusAsString(mConnStatus)
                + ", isConnected=" + mIsXmppConnected);
    }

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int oldState = intent.getIntExtra("old_state", XmppManager.DISCONNECTED);
            int newState = intent.getIntExtra("new_state", XmppManager.DISCONNECTED);
            Log.i(TAG, "connectionChanged: " + XmppManager.statusAsString(oldState) + " => "
                    + XmppManager.statusAsString(newState));

            mConnStatus = newState;
            mIsXmppConnected = (mApplication != null) ? mApplication.isXmppConnected()
                                                      : newState == XmppManager.CONNECTED;

            // DISCONNECTING -> DISCONNECTED is a requested disconnect (logout or service stop),
            // not a dropped connection, so the host is not told about it.
            if (newState == XmppManager.DISCONNECTED && oldState != XmppManager.DISCONNECTING
                    && mListener != null) {
                mListener.onXmppDisconnected();
            }
        }
    };
}
