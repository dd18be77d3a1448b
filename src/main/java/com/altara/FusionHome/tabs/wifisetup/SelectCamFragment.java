/*
 * Shows nearby Wi-Fi access points whose SSID starts with "FH-" and passes the one the user taps
 * to the host activity. The list is one ArrayList shared with the adapter. updateCamList empties
 * it, refills it from WifiManager's latest scan results, notifies the adapter and toggles a
 * placeholder for the empty case. Pull-to-refresh starts a scan, and its results arrive through a
 * broadcast receiver that is registered only between onResume and onPause. The host activity must
 * implement Listener, because onAttach casts it and onResume calls it without a null check.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.altara.FusionHome.R;
import com.altara.FusionHome.adapter.WifiListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectCamFragment extends Fragment implements ListView.OnItemClickListener,
    PullRefreshLayout.OnRefreshListener {
  private static final String TAG = "SelectCamFragment";
  private WifiManager mWifiManager;
  /**
   * Handed to WifiListAdapter by reference in onCreateView and changed only in place, never
   * replaced, so the adapter sees each refill after notifyDataSetChanged.
   */
  private List<ScanResult> mWifiList;
  private ListView mWifiListView;
  private PullRefreshLayout mSwipeRefreshLayout;
  /**
   * Visible when the filtered list is empty and INVISIBLE otherwise, so it still takes layout
   * space when hidden.
   */
  private View mPlaceHolder;
  /**
   * Callbacks the host activity implements; onCamApSelected receives the SSID string of the tapped
   * scan result as is.
   */
  public interface Listener {
    void onCamApSelected(String ssid);

    void onActionBarTitleChange(String title);
  }

  private Listener mListener;
  public static SelectCamFragment newInstance() {
    return new SelectCamFragment();
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement Listener fails here at attach time with a
      // ClassCastException, not later at the first callback.
      mListener = (Listener) getActivity();
    }
    catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement OnNextListener");
    }

    Log.i(TAG, "onAttach()");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG,  "onCreate()");
    super.onCreate(savedInstanceState);
    mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    mWifiList = new ArrayList<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView()");
    View view = inflater.inflate(R.layout.fragment_select_cam, container, false);
    mWifiListView = (ListView) view.findViewById(R.id.wifi_list);
    mSwipeRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.wifi_list_swipe_layout);
    mPlaceHolder = view.findViewById(R.id.wifi_list_placeHolder);
    int[] refreshColors = getResources().getIntArray(R.array.refresh_bar);
    mSwipeRefreshLayout.setColorSchemeColors(refreshColors);
    mSwipeRefreshLayout.setOnRefreshListener(this);
    // Cleared before the new adapter wraps it, so a recreated view starts empty until onResume
    // refills it.
    mWifiList.clear();
    mWifiListView.setAdapter(new WifiListAdapter(getActivity(), R.layout.listitem_wifi, mWifiList));
    mWifiListView.setOnItemClickListener(this);
    return view;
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
    // Fills the list from scan results the system already holds, before any new scan; the receiver
    // registered below picks up later scans.
    updateCamList();
    mListener.onActionBarTitleChange(getString(R.string.title_setup_select_monitor));
    IntentFilter iff = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    // Paired with unregisterReceiver in onPause; the two must stay balanced, so scan broadcasts
    // are handled only while the fragment is resumed.
    getActivity().registerReceiver(mWifiBroadcastReceiver, iff);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i(TAG,  "onConfigurationChanged()");
  }

  @Override
  public void onPause() {
    Log.i(TAG, "onPause()");
    super.onPause();
    getActivity().unregisterReceiver(mWifiBroadcastReceiver);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.i(TAG, "onSaveInstanceState()");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    Log.i(TAG, "onStop()");
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    Log.i(TAG, "onDestroyView()");
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy()");
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    Log.i(TAG, "onDetach()");
    super.onDetach();
    // Cleared so onItemClick, which checks for null, does not call an activity the fragment has
    // left.
    mListener = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The adapter's item at this position is the ScanResult itself, so the SSID comes straight
    // from the scan.
    ScanResult scanResult = (ScanResult) mWifiListView.getAdapter().getItem(position);
    Log.i(TAG, "onItemClick(): " + scanResult.SSID + " is selected.");
    if(mListener != null) {
      mListener.onCamApSelected(scanResult.SSID);
    }
  }
  @Override
  public void onRefresh() {
    // The spinner stays on until updateCamList turns it off when the scan-results broadcast
    // arrives.
    mSwipeRefreshLayout.setRefreshing(true);
    mWifiManager.startScan();
  }

  /**
   * Only SCAN_RESULTS_AVAILABLE_ACTION is registered, so the default branch only logs.
   */
  BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      Log.i(TAG, "intent - " + intent.getAction());
      switch(intent.getAction()) {
        case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
          updateCamList();
          break;
        default:
          Log.i(TAG, "unhandled action - " + intent.getAction());
          break;
      }
    }
  };

  /**
   * Rebuilds the list in place. Example: results "FH-1234", "HomeNet" and "FH-ABCD" leave two
   * entries and hide the placeholder, while a scan with no "FH-" SSID leaves the list empty and
   * shows it. Every call ends by stopping the refresh spinner, whether or not a refresh started
   * it.
   */
  private void updateCamList() {
    mWifiList.clear();
    for(ScanResult aScanResult : mWifiManager.getScanResults()) {
      // Case-sensitive prefix match, so "fh-1234" is dropped.
      if(aScanResult.SSID.startsWith("FH-")) {
        mWifiList.add(aScanResult);
      }
    }
    // Skips the notify when no adapter has been set on the list view yet.
    if(mWifiListView.getAdapter() != null) {
      ((WifiListAdapter) mWifiListView.getAdapter()).notifyDataSetChanged();
    }
    if(mWifiList.isEmpty()) {
      mPlaceHolder.setVisibility(View.VISIBLE);
    }
    else {
      mPlaceHolder.setVisibility(View.INVISIBLE);
    }
    mSwipeRefreshLayout.setRefreshing(false);
  }



}
