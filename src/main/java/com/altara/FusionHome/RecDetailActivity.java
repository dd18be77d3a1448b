/*
 * Shows one recording full screen in a RecDetailFragment. That fragment is built from a
 * Notification parcel when the extras hold "notification", or else from all intent extras, such as
 * those LiveViewActivity.onRecordingClicked sends. A hidden XmppServiceFragment shares the detail
 * container. Back returns to ContentActivity when the recording came from a notification. The live
 * button opens LiveViewActivity in recording trigger mode and finishes this activity.
 */
package com.altara.FusionHome;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.altara.FusionHome.entity.Notification;
import com.altara.FusionHome.tabs.RecDetailFragment;
import com.altara.FusionHome.tabs.XmppServiceFragment;

public class RecDetailActivity extends FragmentActivity
implements XmppServiceFragment.OnDisconnectedListener, RecDetailFragment.Listener {

	private static final String TAG = "RecDetailActivity";
	/**
	 * Recomputed from the intent on every onCreate rather than saved, so it survives recreation
	 * only because the same intent is delivered again.
	 */
	private boolean mFromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);

		// Must precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//FULLSCREEN
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_rec_detail);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		initXmppServiceFragment();

		Bundle arguments = new Bundle();
		// Copies every extra, so the fragment sees the same keys the sender used.
		arguments.putAll(getIntent().getExtras());
		
		// A fragment is built on every creation, but on recreation it is never added; the fragment
		// manager restores the earlier one instead.
		RecDetailFragment fragment = null;
		if (arguments.containsKey("notification")) {
		  mFromNotification = true;
		  fragment = RecDetailFragment.newInstance((Notification) arguments.getParcelable("notification"));
		}else {
		  fragment = RecDetailFragment.newInstance(arguments);
		}

		Log.d(TAG,"OnCreate(): savedInstance=" + savedInstanceState + ", extras= " + getIntent().getExtras());

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.rec_detail_container, fragment)
					.commit();
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		SettingsManager sm = SettingsManager.getInstance(this);
		if (sm == null || !sm.isUserLoggedIn()) {
			Log.d(TAG, "onResume: user is not logged in (e.g. app is killed)");
			
			Intent loginIntent = new Intent(this, MainActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(loginIntent);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		
		// Opened from a notification, back relaunches ContentActivity. CLEAR_TOP pops the
		// activities above it, and finish removes this screen. Otherwise default back applies.
		if (mFromNotification) {
			Intent i = new Intent(RecDetailActivity.this, ContentActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}else {
			super.onBackPressed();
		}
	}
	
	private void initXmppServiceFragment() {
	  Log.d(TAG, "initXmppServiceFragment - IN");
	  
	   try {
	  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	  
	  XmppServiceFragment xmppServiceFragment = (XmppServiceFragment) getSupportFragmentManager()
	      .findFragmentByTag("XmppServiceFragment");
	  
	  if (xmppServiceFragment == null) {
	    Log.d(TAG, "xmppServiceFragment is null");
	    xmppServiceFragment = XmppServiceFragment.newInstance();
	  }
	  
      if (!xmppServiceFragment.isAdded()) {
        // Unlike in LiveViewActivity, this fragment is added into the same container as the detail
        // fragment and then hidden, so only the detail view shows.
        ft.add(R.id.rec_detail_container, xmppServiceFragment, "XmppServiceFragment");
      }
	  ft.hide(xmppServiceFragment);
	  ft.commitAllowingStateLoss();
	   } catch (IllegalStateException e) {
	      Log.d(TAG, "initXmppServiceFragment: commit fragment transaction (e.g. background or rotation)");
	      e.printStackTrace();
	   }

	  Log.d(TAG, "initXmppServiceFragment - OUT");
	}

	@Override
	public void onXmppDisconnected() {
	  // Only logs; the recording stays on screen.
	  Log.d(TAG, "onXmppDisconnected: do nothing");
	}

  @Override
  public void onBtnLiveClicked(String camId) {
    Log.d(TAG, "onBtnLiveClicked() -  camId=" + camId);
    // LIVE_TRIGGER_MODE_REC makes back on the live screen go to ContentActivity, not back here.
    // This activity finishes anyway, so it is not left behind.
    Intent liveIntent = new Intent(this, LiveViewActivity.class);  
    liveIntent.putExtra("arg.live.cam_id", camId);
    liveIntent.putExtra(LiveViewActivity.TRIGGER_MODE, LiveViewActivity.LIVE_TRIGGER_MODE_REC);
    liveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(liveIntent);
    finish();
  }
}
