/*
 * Shows the cam list with pull-to-refresh and per-cam actions. Loading, calibration and broadcast
 * handling are delegated to a CamsFragmentController, which reports back through the
 * CamsFragmentController.Listener callbacks. The fragment is retained across configuration
 * changes, so mController and mCamsList survive rotation. mNeedReload, set in onPause, lets the
 * next onResume skip the reload when the pause came from a configuration change. The survey
 * listener added in onStart is removed in onStop, and the broadcast receiver registered in
 * onResume is unregistered in onPause. Clicks from CamAdapter go to the host's Listener or to
 * dialogs built here, and controller results refill mCamsList, which the adapter displays.
 */
package com.altara.FusionHome.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.altara.FusionHome.ApptentiveConnector;
import com.altara.FusionHome.FusionApplication;
import com.altara.FusionHome.R;
import com.altara.FusionHome.WifiSetupActivity;
import com.altara.FusionHome.adapter.CamAdapter;
import com.altara.FusionHome.controller.CamsFragmentController;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.CamStatus;
import com.altara.FusionHome.util.CamSettingsDialog;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.NetworkUtil;

import java.util.ArrayList;

public class CamsFragment extends Fragment
        implements CamAdapter.Listener, CamSettingsDialog.Listener, CamsFragmentController.Listener {
    private static final String TAG = "CamsFragment";

    private Listener mListener;
    private ListView mListView;
    private PullRefreshLayout mSwipeContainer;
    private TextView mPlaceHolderView;
    private RelativeLayout mProgressBarLayout;

    private CamsFragmentController mController;
    /**
     * This single list instance is shared with the CamAdapter. updateCamList clears and refills it
     * in place, so the adapter's reference stays valid.
     */
    private ArrayList<Cam> mCamsList = new ArrayList<>();

    /**
     * Both dialogs are kept so onStop can cancel whichever is open. Each newly built dialog
     * replaces the previous reference.
     */
    private AlertDialog mSettingsDialog;
    private AlertDialog mPanningResponseDialog;

    /**
     * Starts true so the first onResume loads the list. onPause sets it false only when the
     * activity is changing configuration.
     */
    private boolean mNeedReload = true;

    /**
     * Implemented by the hosting activity. It receives cam selections, the unauthorized-cookie
     * report and the action bar title.
     */
    public interface Listener {
        void onCamClicked(Cam cam, boolean isLocal);
        void onCookieUnauthorized();
        void onActionBarTitleChange(String title);
    }

    public static CamsFragment newInstance() {
        Log.d(TAG, "newInstance()");
        return new CamsFragment();
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");
        super.onAttach(context);
        try {
            // A host that does not implement Listener fails here at attach time rather than at the
            // first callback.
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the fragment object and its fields outlive activity
        // recreation, so this setup and the controller creation below run once. Views are still
        // rebuilt in onCreateView each time.
        setRetainInstance(true);

        // The controller is given the application context, which stays valid when the activity is
        // recreated around this retained fragment.
        mController = new CamsFragmentController(getActivity().getApplicationContext());
        // Controller results arrive through this fragment's callbacks until onDestroy clears the
        // listener.
        mController.setListener(this);
        Log.d(TAG, "onCreate() - OUT");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            Log.i(TAG, "onCreateView(): IN - savedInstanceState=" + savedInstanceState);
            View view = inflater.inflate(R.layout.fragment_cam, container, false);

            mSwipeContainer = (PullRefreshLayout) view.findViewById(R.id.swipeCamsContainer);
            mListView = (ListView) view.findViewById(R.id.ListViewBuddies);
            mPlaceHolderView = (TextView) view.findViewById(R.id.cam_list_placeholder);
            mProgressBarLayout = (RelativeLayout) view.findViewById(R.id.progressBarLayout);

            mSwipeContainer.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.d(TAG, "onRefresh()");
                    // A pull gesture always forces a fresh fetch and shows the spinner.
                    loadCamList(true);
                }
            });

            int[] refreshColors = getResources().getIntArray(R.array.refresh_bar);
            mSwipeContainer.setColorSchemeColors(refreshColors);
            // The adapter wraps mCamsList directly and reports item clicks back to this fragment
            // as its CamAdapter.Listener.
            mListView.setAdapter(new CamAdapter(getActivity(), R.layout.fragment_cam_item, mCamsList, this));

            // After a rotation the retained controller may still be calibrating, so the rebuilt
            // view shows the progress overlay again.
            if (mController.isCalibrating()){
                mProgressBarLayout.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, "onCreateView() - OUT");
            return view;
        }

        @Override
        public void onStart() {
            Log.i(TAG, "onStart()");
            super.onStart();
            // This cast requires the app's application class to be FusionApplication.
            mController.acquireServices((FusionApplication) getActivity().getApplication());
            mController.addOnSurveyCompleteListener();
        }

        @Override
        public void onResume() {
            Log.i(TAG, "onResume()");
            super.onResume();
            mListener.onActionBarTitleChange(getString(R.string.lbl_menu_monitors));
            // Registered here and unregistered in onPause, so the registration covers exactly the
            // resumed period.
            mController.registerBroadcastReceiver(getActivity());
            mController.resume();
            // This is skipped after a configuration change, because the retained mCamsList already
            // holds the data.
            if (mNeedReload) {
                loadCamList(true);
            }
        }

        @Override
        public void onPause() {
            Log.i(TAG, "onPause()");
            super.onPause();
            mController.unRegisterBroadcastReceiver(getActivity());
            mController.pause();
            // The overlay is hidden on every pause. On a configuration change the calibrating flag
            // is kept, so onCreateView shows the overlay again. Otherwise the flag is cleared and
            // the next resume reloads the list.
            mProgressBarLayout.setVisibility(View.GONE);
            if (getActivity().isChangingConfigurations()) {
                mNeedReload = false;
            } else {
                mNeedReload = true;
                mController.setIsCalibrating(false);
            }
        }

        @Override
        public void onStop() {
            Log.i(TAG, "onStop()");
            super.onStop();
            mController.removeOnSurveyCompleteListener();
            // Open dialogs are cancelled so they do not stay up after the fragment stops.
            if (mSettingsDialog != null) {
                mSettingsDialog.cancel();
            }
            if (mPanningResponseDialog != null) {
                mPanningResponseDialog.cancel();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Log.d(TAG, "onDestroyView()");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "onDestroy()");
            // The controller's reference to this fragment is dropped before the controller itself
            // is released.
            mController.setListener(null);
            mController = null;
        }

        @Override
        public void onDetach() {
            Log.d(TAG, "onDetach()");
            super.onDetach();
            mListener = null;
        }

        /**
         * An empty list first asks the controller for its stored list. A fetch then runs when
         * forceReload is true, or when the list is still empty. The spinner shows only when a
         * fetch is started and withAnimation is true. For example, (false, true) with three cams
         * does nothing, while (false, true) with no cams reads the stored list, shows the spinner
         * and fetches.
         */
        public void loadCamList(boolean forceReload, boolean withAnimation) {
            Log.d(TAG, "loadCamList() - forceReload = " + forceReload + ", withAnimation= " + withAnimation);
            if (mCamsList.isEmpty()) {
                mController.getStoredCamList();
            }
            if (forceReload) {
                if (withAnimation) {
                    mSwipeContainer.setRefreshing(true);
                }
                mController.getCamList(getContext());
            } else {
                if (mCamsList.isEmpty()) {
                    if (withAnimation) {
                        mSwipeContainer.setRefreshing(true);
                    }
                    mController.getCamList(getContext());
                }
            }
        }

        /**
         * Convenience form that always shows the spinner when it fetches.
         */
        public void loadCamList(boolean forceReload) {
            loadCamList(forceReload, true);
        }

        @Override
        public void OnCamClicked(Cam selectedCam) {
            // The controller's isLocalCam result for this cam id is passed through to the host
            // together with the cam.
            Boolean isLocal = mController.isLocalCam(selectedCam.getCamId());
            Log.d(TAG, "onCamClick(): camId= " + selectedCam.getCamId() + ", isLocal= " + isLocal);

            mListener.onCamClicked(selectedCam, isLocal);
        }

        @Override
        public void onChangeWifiClicked(Cam cam) {
            // Wi-Fi setup starts in change-wifi mode only when a network is connected. Otherwise
            // the user sees a non-cancelable dialog that only its OK button closes.
            if (NetworkUtil.isConnectedNetwork(getActivity().getApplicationContext())) {
                Intent intent = new Intent(getActivity(), WifiSetupActivity.class);
                // WifiSetupActivity must read the cam id under this same literal key.
                intent.putExtra("cam_id", cam.getCamId());
                intent.putExtra(WifiSetupActivity.WIFI_SETUP_MODE, WifiSetupActivity.SETUP_MODE_CHANGE_WIFI);
                getActivity().startActivity(intent);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.err_setup_no_network))
                        .setPositiveButton(getString(R.string.btn_common_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setCancelable(false);

                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        public void onCamSettingsClicked(final Cam cam) {
            Log.i(TAG, "onCamSettingsClicked - cam.getState() =  " + cam.getState());
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.lbl_monitor_list_settings_title));

            final CharSequence[] settings;
            // Calibration is offered only while the cam is online, as the second item.
            if (cam.getState() == CamStatus.ONLINE) {
                settings = new CharSequence[]{getString(R.string.btn_monitor_list_settings_change_wifi), getString(R.string.btn_monitor_list_settings_calibration)};
            } else {
                settings = new CharSequence[]{getString(R.string.btn_monitor_list_settings_change_wifi)};
            }

            builder.setItems(settings,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into settings. Case 1 can occur only when the cam
                            // is online.
                            switch (which) {
                                case 0:
                                    onChangeWifiClicked(cam);
                                    break;
                                case 1:
                                    // The overlay stays up until onResetPanningSuccess,
                                    // onResetPanningFail or onResetPanningTimeout hides it.
                                    mController.resetPanning(getActivity().getApplicationContext(), cam);
                                    mProgressBarLayout.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    Log.w(TAG, "unhandled action - which= " + which);
                            }
                        }
                    });

            // Kept so onStop can cancel the menu if it is still open.
            mSettingsDialog = builder.create();
            mSettingsDialog.show();
        }

        @Override
        public void onCookieUnauthorized() {
            // Forwards the controller's unauthorized-cookie report to the hosting activity.
            mListener.onCookieUnauthorized();

        }

        @Override
        public void onCamListChange(ArrayList<Cam> camsList, Boolean showPlaceHolder) {
            Log.i (TAG, "onCamListChange()");
            // The spinner stops in every case. An empty list with showPlaceHolder false leaves the
            // placeholder as it was rather than showing it.
            updateCamList(camsList);
            mSwipeContainer.setRefreshing(false);
            if (!camsList.isEmpty()) {
                mPlaceHolderView.setVisibility(View.GONE);
            } else {
                if (showPlaceHolder) {
                    mPlaceHolderView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onGetCamListFail() {
            mSwipeContainer.setRefreshing(false);
            // The placeholder appears only when nothing is shown. Cams already listed stay
            // visible, and the error toast still appears.
            if (mCamsList.isEmpty()) {
                mPlaceHolderView.setVisibility(View.VISIBLE);
            }
            MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_GET_MONITOR_LIST);
        }

        @Override
        public void onSetStandbyFailed() {
            MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_SET_STANDBY);
        }

        @Override
        public void onSetStandbySuccess() {
            // A successful standby change is reported to ApptentiveConnector under the event name
            // "turn_on_off_monitor".
            ApptentiveConnector.engage(getActivity(), "turn_on_off_monitor");
        }

        /**
         * All three reset-panning outcomes hide the overlay shown when calibration started. Each
         * then shows a dialog whose OK button only closes it, kept in mPanningResponseDialog so
         * onStop can cancel it.
         */
        @Override
        public void onResetPanningSuccess() {
            Log.i(TAG, "onResetPanningSuccess");
            mProgressBarLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.lbl_common_calibration_success);
            builder.setPositiveButton(R.string.btn_common_ok, null);
            mPanningResponseDialog = builder.create();
            mPanningResponseDialog.show();
        }

        @Override
        public void onResetPanningFail() {
            Log.i(TAG, "onResetPanningFail");
            mProgressBarLayout.setVisibility(View.GONE);
            // MessageUtil builds the dialog content for this error code, and only the OK button is
            // added here.
            AlertDialog.Builder builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_MONITOR_CALIBRATE_PANNING_FAIL);
            builder.setPositiveButton(R.string.btn_common_ok, null);
            mPanningResponseDialog = builder.create();
            mPanningResponseDialog.show();
        }

        @Override
        public void onResetPanningTimeout() {
            Log.i(TAG, "onResetPanningTimeout");
            mProgressBarLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_MONITOR_CALIBRATE_PANNING_TIMEOUT);
            builder.setPositiveButton(R.string.btn_common_ok, null);
            mPanningResponseDialog = builder.create();
            mPanningResponseDialog.show();
        }

        /**
         * The list is refilled in place rather than replaced, because the CamAdapter holds this
         * same list object. notifyDataSetChanged then redraws the rows from the new contents.
         */
        private void updateCamList (ArrayList<Cam> camsList) {
            Log.d(TAG, "updateCamList: mCamsList.size= " + mCamsList.size());
            mCamsList.clear();
            mCamsList.addAll(camsList);
            if (mListView.getAdapter () != null) {
                ((CamAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }


}
