/*
 * Shows the camera ID and lets the user either open the Wi-Fi list parsed from the wifi_list
 * argument or type an SSID by hand, passing each choice to the host activity. In onCreate the
 * session, camera ID and server type are loaded into a SelectWifiFragmentController, and the list
 * string is parsed once. The controller is resumed and paused with the fragment and reports back
 * through the Listener methods implemented here: set success, set failure, keep-alive failure and
 * session deletion. Both clickable views first ask the controller whether Wi-Fi is disconnected
 * and, if so, route to onWifiDisconnected instead. deleteSession shows a progress dialog that
 * onDeleteSession dismisses.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.controller.SelectWifiFragmentController;
import com.altara.FusionHome.entity.WifiChoice;
import com.altara.FusionHome.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectNetworkFragment extends Fragment implements SelectWifiFragmentController.Listener {
  private static final String TAG = "SelectNetworkFragment";
  /**
   * Navigation callbacks the host activity must implement; onAttach enforces this with a cast.
   */
  public interface Listener {

    void onWifiListOpened(List<WifiChoice> wifiList);
    void onInputSsidManually();
    void onSetCamSuccess();
    void onTerminateWifiSetup();
    void onWifiDisconnected();
    void onActionBarTitleChange(String title);
  }

  // GUI Components
  private Button mWifiButton;
  private TextView mCamSerialText;
  private TextView mInputSsidText;
  private ProgressDialog mProgressDialog;
  private Listener mListener;

  private SelectWifiFragmentController mController;
  /**
   * Empty from the constructor until onCreate replaces it with the parsed wifi_list argument; this
   * same list object is what onWifiListOpened receives.
   */
  private List<WifiChoice> mWifiList;

  /**
   * Packs the four values into the arguments bundle under the keys onCreate reads back, so they
   * are available again when the fragment is recreated.
   */
  public static SelectNetworkFragment newInstance(String session,
                                                  String camId,
                                                  String serverType,
                                                  String wifiListString)    {
    Bundle args = new Bundle();
    args.putString("session", session);
    args.putString("cam_id", camId);
    args.putString("server_type", serverType);
    args.putString("wifi_list", wifiListString);

    SelectNetworkFragment f = new SelectNetworkFragment();
    f.setArguments(args);
    return f;
  }

  public SelectNetworkFragment() {
    mWifiList = new ArrayList<>();
  }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.i(TAG, "onAttach()");
    try {
      mListener = (Listener) getActivity();
    }
    catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() +
          " Activity must implement SelectNetworkFragment.Listener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate - IN + args= " + getArguments().toString());
    super.onCreate(savedInstanceState);

    // A new controller is built on each onCreate, and setListener(this) routes its results to the
    // Listener methods below.
    mController = new SelectWifiFragmentController(getActivity().getApplicationContext());
    mController.setListener(this);
    // Each value falls back to an empty string when no arguments bundle was set.
    String session = (getArguments() != null) ?
        getArguments().getString("session") : "";
    String camId = (getArguments() != null) ?
        getArguments().getString("cam_id") : "";
    String serverType = (getArguments() != null) ?
        getArguments().getString("server_type") : "";
    String wifiListString = (getArguments() != null) ?
        getArguments().getString("wifi_list") : "";

    mController.setSession(session);
    mController.setCamId(camId);
    mController.setServerType(serverType);

    // Parsing happens only here, replacing the empty list made in the constructor.
    mWifiList = mController.parseWifiChoiceList(wifiListString);
    Log.d(TAG, "onCreate - OUT");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView() - saveInstanceState= " + savedInstanceState);
    View root = inflater.inflate(R.layout.fragment_select_network, container, false);
    mWifiButton = (Button) root.findViewById(R.id.wifi_list);
    mCamSerialText = (TextView) root.findViewById(R.id.cam_serial_num);
    mInputSsidText = (TextView) root.findViewById(R.id.manually_input);
    // Uses the camera ID the controller holds, so setCamId in onCreate must have run before the
    // view is built.
    mCamSerialText.setText(String.format(getString(R.string.lbl_setup_monitor_connected),
        mController.getCamId()));

    mInputSsidText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mListener != null) {
          // Checked at click time, not when the view is built, so losing Wi-Fi after the screen
          // appears still routes to onWifiDisconnected.
          if(mController.isWifiDisconnected()) {
            mListener.onWifiDisconnected();
          }
          else {
            mListener.onInputSsidManually();
          }
        }
      }
    });
    mWifiButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mListener != null) {
          if(mController.isWifiDisconnected()) {
            mListener.onWifiDisconnected();
          }
          else {
            mListener.onWifiListOpened(mWifiList);
          }
        }
      }
    });
    return root;
  }

  @Override
  public void onStart() {
    Log.i(TAG, "onStart()");
    super.onStart();
  }

  @Override
  public void onResume() {
    Log.i(TAG, "onResume()");
    super.onResume();

    mListener.onActionBarTitleChange(getString(R.string.title_setup_select_wifi));
    mController.resume();
    // A new progress dialog is built for the current activity on every resume; only deleteSession
    // shows it.
    mProgressDialog = MessageUtil.getProgressDialog(getActivity(),
        getString(R.string.msg_common_please_wait), false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.i(TAG, "onSaveInstanceState()");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i(TAG, "onConfigurationChanged()");
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.i(TAG, "onPause()");
    // Dismissed before the controller pauses, so no wait dialog stays on a paused screen.
    mProgressDialog.dismiss();
    mController.pause();

  }

  @Override
  public void onStop() {
    super.onStop();
    Log.i(TAG, "onStop()" +
        " - isFinishing= " + getActivity().isFinishing() +
        ", isChangeConfigurations= " + getActivity().isChangingConfigurations());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Log.i(TAG, "onDestroyView()");

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy()");
    // Cuts the link both ways: the controller stops calling this fragment, and callbacks that
    // check mListener stop calling the activity.
    mListener = null;
    mController.setListener(null);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.i(TAG, "onDetach()");
  }

  @Override
  public void onSetCamSuccess(String response) {
    Log.i(TAG, "onSetCamSuccess");
    if(mListener != null) {
      mListener.onSetCamSuccess();
    }
    mProgressDialog.dismiss();
  }

  @Override
  public void onSetCamWifiFail(int errorCode, String response) {
    // Only logs the failure here; no dialog or navigation follows.
    Log.w(TAG, "onSetCamWifiFail() - message= " + response + ", code=" + errorCode);
  }

  @Override
  public void onKeepAliveFail(String response) {
    Log.w(TAG, "onKeepAliveFail");
    // The dialog's only button ends the whole setup through onTerminateWifiSetup.
    AlertDialog.Builder builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_KEEP_ALIVE_FAIL)
        .setNeutralButton(getString(R.string.btn_common_quit), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if(mListener != null) {
              mListener.onTerminateWifiSetup();
            }
          }
        });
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

  /**
   * Asks the controller to delete the camera session and shows the wait dialog until
   * onDeleteSession arrives; call it only after onResume, since that is where mProgressDialog is
   * created.
   */
  public void deleteSession() {
    mController.deleteCamSession();
    mProgressDialog.show();
  }
}
