/*
 * Runs one Wi-Fi scan per Next tap and hands the camera access points it finds to the host
 * activity. The scan-results receiver is registered only between onResume and onPause.
 * mIsScanningWifi ties each broadcast to a scan started here: startScanCamAp sets it and shows the
 * progress dialog, while the receiver clears it, dismisses the dialog and filters the results.
 * onPause also clears it. The progress dialog is built anew on each resume, so it exists whenever
 * Next can be tapped or a broadcast can arrive.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altara.FusionHome.R;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.NetworkUtil;

import java.util.ArrayList;

/**
 * Second setup step: asks the user to put the camera into setup (AP) mode. Next starts a Wi-Fi
 * scan, and the camera access points found (SSIDs starting with "FH-") go to the host activity.
 */
public class PrepareMonitorFragment extends Fragment {

    public interface Listener {
        void onPrepareMonitorFinished(ArrayList<ScanResult> scanResults);

        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "PrepareMonitorFragment";

    private Listener mListener;
    /**
     * Set once in onCreate; getCamApList reads the latest scan results through it.
     */
    private WifiManager mWifiManager;
    /**
     * Replaced on every onResume; onPause dismisses whichever dialog is current.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True from Next until the scan results arrive. Scan broadcasts that come while it is false
     * were not started here and are ignored.
     */
    private boolean mIsScanningWifi = false;

    public PrepareMonitorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " Activity must implement PrepareMonitorFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Taken from the application context, which outlives the fragment's activity.
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_setup_prepare_monitor, container, false);

        Button nextButton = (Button) root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanCamAp();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_prepare_monitor));
        }

        mProgressDialog = MessageUtil.getProgressDialog(getActivity(),
                getString(R.string.msg_common_please_wait), false);

        // Paired with the unregisterReceiver in onPause.
        IntentFilter iff = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(mWifiBroadcastReceiver, iff);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();

        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mWifiBroadcastReceiver);
        // A scan still running is dropped; Next starts a new one.
        mIsScanningWifi = false;
        mProgressDialog.dismiss();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        mListener = null;
    }

    private void startScanCamAp() {
        Log.d(TAG, "startScanCamAp: mIsScanningWifi=" + mIsScanningWifi);
        // A second tap while a scan is pending does nothing, so repeated taps give one dialog and
        // one callback.
        if (!mIsScanningWifi) {
            mIsScanningWifi = true;
            mProgressDialog.show();
            // The results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION broadcast, handled by
            // mWifiBroadcastReceiver.
            NetworkUtil.startScan(getActivity().getApplicationContext());
        }
    }

    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent - " + intent.getAction() + ", mIsScanningWifi=" + mIsScanningWifi);
            // Both conditions must hold, so results from a scan not started here are ignored while
            // no scan from this fragment is pending.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) && mIsScanningWifi) {
                // Cleared before the callback, so a second broadcast for the same scan cannot
                // deliver the list again.
                mIsScanningWifi = false;
                mProgressDialog.dismiss();

                ArrayList<ScanResult> camApList = getCamApList();
                Log.d(TAG, "found " + camApList.size() + " camera AP(s)");
                // An empty list is still passed on; the host decides what to show when no camera
                // was found.
                if (mListener != null) {
                    mListener.onPrepareMonitorFinished(camApList);
                }
            }
        }
    };

    /**
     * Never null; empty when no camera access point was found.
     */
    private ArrayList<ScanResult> getCamApList() {
        ArrayList<ScanResult> camApList = new ArrayList<>();
        for (ScanResult scanResult : mWifiManager.getScanResults()) {
            // Same case-sensitive prefix as SelectCamFragment.
            if (scanResult.SSID.startsWith("FH-")) {
                // For example, FH-1234 is kept, while fh-1234 and MyHome are skipped.
                camApList.add(scanResult);
            }
        }
        return camApList;
    }
}
