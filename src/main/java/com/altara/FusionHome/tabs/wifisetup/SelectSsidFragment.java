/*
 * Lists Wi-Fi networks for the camera and acts on the one tapped. Locked networks are handed to
 * the host activity through onWifiDecided, and open ones are sent to the camera at once through
 * the controller with an empty password. The instance is retained across configuration changes, so
 * the controller built in onCreate and the last selected choice outlive the activity, while
 * onAttach rebuilds the listener and progress dialog. Controller results come back through the
 * Listener methods: success moves on, failure code -1 offers a retry, and any other failure or a
 * keep-alive failure offers only quit.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.controller.SelectWifiFragmentController;
import com.altara.FusionHome.entity.WifiChoice;
import com.altara.FusionHome.util.MessageUtil;

public class SelectSsidFragment extends ListFragment implements SelectWifiFragmentController.Listener {
  private static final String TAG = "SelectSsidFragment";

  /**
   * Host callbacks; onAttach casts the activity to this type.
   */
  public interface Listener {
    void onWifiDisconnected();

    void onWifiDecided(WifiChoice selectedWifi);

    void onTerminateWifiSetup();

    void onSetCamSuccess();
    void onActionBarTitleChange(String title);
  }
  //GUI components
  private ProgressDialog mProgressDialog;
  //Session info
  private SelectWifiFragmentController mController;
  /**
   * Reassigned in each onAttach, so after a configuration change it refers to the new activity.
   */
  Listener mListener;
  /*
  In case of failure (onSetCamWifiFail), action will be taken on this object.
   */
  private WifiChoice mSelectedWifiChoice;

  /**
   * Uses the same argument keys as SelectNetworkFragment but carries no network list; onCreate
   * reads the values back once.
   */
  public static SelectSsidFragment newInstance(String session, String camId, String serverType) {
    Log.i(TAG, "newInstance - session= " + session +
            ", camId= " + camId + "serverType= " + serverType);
    SelectSsidFragment f = new SelectSsidFragment();
    Bundle args = new Bundle();
    args.putString("session", session);
    args.putString("cam_id", camId);
    args.putString("server_type", serverType);
    f.setArguments(args);
    return f;
  }

  public SelectSsidFragment() {
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      mListener = (Listener) getActivity();
    }
    catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " Activity must implement Listener");
    }
    // Built on each activity this retained instance attaches to, never on one already destroyed.
    mProgressDialog = MessageUtil.getProgressDialog(getActivity(),
          getString(R.string.msg_common_please_wait), false);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Because the instance is retained, onCreate, and with it the controller and its session
    // state, runs once even when the activity is recreated; only onAttach runs again.
    setRetainInstance(true);
    
    // Missing arguments fall back to empty strings.
    String session = (getArguments() != null) ?
        getArguments().getString("session") : "";
    String camId = (getArguments() != null) ?
        getArguments().getString("cam_id") : "";
    String serverType = (getArguments() != null) ?
        getArguments().getString("server_type") : "";

    mController = new SelectWifiFragmentController(getActivity().getApplicationContext());
    mController.setSession(session);
    mController.setCamId(camId);
    mController.setServerType(serverType);
    mController.setListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Set on every start because the list view is rebuilt whenever the view is recreated.
    getListView().setBackgroundColor(getResources().getColor(R.color.background));
  }

  @Override
  public void onResume() {
    super.onResume();

    // Shows the list rather than ListFragment's loading indicator.
    setListShown(true);
    mController.resume();
    if (mListener != null) {
      mListener.onActionBarTitleChange(getString(R.string.title_setup_select_monitor_wifi));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    mController.pause();
    if (mListener != null) {
      // Switches the action bar to the select-wifi title when this list leaves the foreground,
      // replacing the title set in onResume.
      mListener.onActionBarTitleChange(getString(R.string.title_setup_select_wifi));
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Stored before any branch so that the retry in onSetCamWifiFail can resend the same choice.
    mSelectedWifiChoice = (WifiChoice) getListAdapter().getItem(position);
    // Disconnection takes priority: even a locked network routes to onWifiDisconnected.
    if(mController.isWifiDisconnected()) {
      if(mListener != null) {
        mListener.onWifiDisconnected();
      }
    }
    else if(mSelectedWifiChoice.isLocked()) {
      if (mListener != null) {
        mListener.onWifiDecided((WifiChoice) getListAdapter().getItem(position));
      }
    }
    else {
      // Open networks are set directly with an empty password; the progress dialog stays up until
      // onSetCamSuccess or onSetCamWifiFail dismisses it.
      mController.setCamWifi(mSelectedWifiChoice.getSsid(),
          mSelectedWifiChoice.getSecurity(),
          "");
      mProgressDialog.show();
    }
  }

  @Override
  public void onSetCamSuccess(String response) {

    if (mListener != null) {
      mListener.onSetCamSuccess();
    }
    mProgressDialog.dismiss();
  }

  @Override
  public void onSetCamWifiFail(int errorCode, String message) {
    Log.i(TAG, "onSetCamWifiFail() - message= " + message +
            ", code= " + errorCode);
    AlertDialog.Builder builder;
    // Code -1 gets the timeout dialog, whose Retry resends mSelectedWifiChoice; any other code
    // gets the failure dialog with only Quit. Example: errorCode -1 offers a retry, and errorCode
    // 3 offers only quit.
    if(errorCode == -1) {
      builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_SET_MONITOR_WIFI_TIMEOUT)
              .setPositiveButton(R.string.btn_common_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The retry does not show the progress dialog again, since it was dismissed when
                  // this dialog appeared.
                  mController.setCamWifi(mSelectedWifiChoice.getSsid(),
                          mSelectedWifiChoice.getSecurity(),
                          "");
                }
              })
              .setNegativeButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if(mListener != null) {
                    mListener.onTerminateWifiSetup();
                  }
                }
              });

    }
    else {
      builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_SET_MONITOR_WIFI_FAIL)
              .setNeutralButton(getString(R.string.btn_common_quit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (mListener != null) {
                    mListener.onTerminateWifiSetup();
                  }
                }
              });
    }
    builder.create()
            .show();
    // Dismissed in both branches, after the error dialog is shown.
    mProgressDialog.dismiss();
  }

  @Override
  public void onKeepAliveFail(String response) {
    Log.w(TAG, "onKeepAliveFail");
    AlertDialog.Builder builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_KEEP_ALIVE_FAIL)
        .setMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_WIFI_SETUP_KEEP_ALIVE_FAIL))
        .setNeutralButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if(mListener != null) {
              mListener.onTerminateWifiSetup();
            }
          }
        });
    // Not cancelable, so the user can leave the dialog only through Quit, which ends setup.
    builder.setCancelable(false);
    builder.create()
        .show();
  }

  @Override
  public void onDeleteSession(String response) {
    Log.i(TAG, "onTerminateWifiSetup - response= " + response);
    // The progress dialog is dismissed only when a listener is still attached.
    if(mListener != null) {
      mListener.onTerminateWifiSetup();
      mProgressDialog.dismiss();
    }
  }
}
