/*
 * Hosts one camera's live video and its recordings list as two tabs that take turns in a single
 * container, with a hidden XmppServiceFragment added beside them. The camera id and trigger mode
 * come from the launch extras on a fresh start, or from saved state after recreation.
 * mCurrentFragment records which tab is shown, so a recreated activity reopens the same tab, and
 * the trigger mode decides where back navigation goes. Clicking a recording copies its fields into
 * extras for RecDetailActivity, and each resume sends the user to MainActivity if not logged in.
 */
package com.altara.FusionHome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.altara.FusionHome.entity.Recording;
import com.altara.FusionHome.tabs.LiveViewFragment;
import com.altara.FusionHome.tabs.RecsFragment;
import com.altara.FusionHome.tabs.XmppServiceFragment;
import com.altara.FusionHome.util.Screen;

public class LiveViewActivity extends FragmentActivity
		implements XmppServiceFragment.OnDisconnectedListener, RecsFragment.Listener {
	private static final String TAG = "LiveViewActivity";

	/**
	 * Intent extra key that carries one of the LIVE_TRIGGER_MODE values;
	 * RecDetailActivity.onBtnLiveClicked sends LIVE_TRIGGER_MODE_REC under it.
	 */
	public static final String TRIGGER_MODE = "TRIGGER_MODE";
	public static final int LIVE_TRIGGER_MODE_NORMAL = 0; // normal
	public static final int LIVE_TRIGGER_MODE_NFT = 1; // via NFT
	public static final int LIVE_TRIGGER_MODE_REC = 2; // via video recording

	/**
	 * Tab indices kept in mCurrentFragment and carried across recreation through the saved state.
	 */
	private static final int LIVE_VIDEO_FRAGMENT = 0;
	private static final int LIVE_EVENT_FRAGMENT = 1;

	private XmppServiceFragment mXmppServiceFragment;
	private LiveViewFragment mLiveViewFragment;
	private RecsFragment mRecListFragment;
	/**
	 * -1 means no tab has been committed yet; changeFragment updates it only after a commit that
	 * did not throw, so a failed switch can be retried.
	 */
	private int mCurrentFragment = -1;

	private boolean mIsLocal;
	private String mCamId;

	// decides where back navigation goes (previous activity or content screen)
	private int mTriggerMode = LIVE_TRIGGER_MODE_NORMAL;

	private RadioButton mBtnTabVideo;
	private RadioButton mBtnTabEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);

		FragmentManager.enableDebugLogging(true);

		// Window features must be requested before setContentView, so this has to stay ahead of
		// the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_live_detail);

		//tab bar
		RelativeLayout tabBar = (RelativeLayout) findViewById(R.id.live_tab_bar);
		mBtnTabVideo = (RadioButton) findViewById(R.id.live_video_button);
		mBtnTabEvent = (RadioButton) findViewById(R.id.live_event_button);
		ImageButton mButtonBack = (ImageButton) findViewById(R.id.live_back_button);
		// In landscape the tab bar is hidden and the window is fullscreen, which leaves the
		// container with the whole screen.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabBar.setVisibility(View.GONE);
		}else {
			tabBar.setVisibility(View.VISIBLE);
		}
		mBtnTabVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "onClick: video tab button");
				showVideoFragment();
			}
		});
		mBtnTabEvent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "onClick: event tab button");
				showEventFragment();
			}
		});
		mButtonBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Runs on every creation; the tag lookup inside reuses a fragment restored by the fragment
		// manager instead of adding a second one.
		initXmppServiceFragment();

		if (savedInstanceState == null) { // fresh start
			// The launch intent must carry extras; the camera id key here is the one
			// RecDetailActivity.onBtnLiveClicked puts.
			Bundle startBundle = getIntent().getExtras();
			
			mTriggerMode = startBundle.getInt(TRIGGER_MODE,
					LIVE_TRIGGER_MODE_NORMAL);

			mCamId = startBundle.getString("arg.live.cam_id");
		} else {
			// These keys must match the ones written in onSaveInstanceState.
			mCurrentFragment = savedInstanceState.getInt("mCurrentFragment");
			mCamId = savedInstanceState.getString("mCamId");
			mIsLocal = savedInstanceState.getBoolean("mIsLocal");
			mTriggerMode = savedInstanceState.getInt("mTriggerMode");

			Log.d(TAG, "onCreate(): mCurrentFragment=" + mCurrentFragment + ", mCamId=" + mCamId);
		}

		// -1 (fresh start) or the video index opens video, any other value opens events. For
		// example, after rotating on the events tab, 1 is restored, so showEventFragment runs.
		// changeFragment(1) then sees current equals target and commits nothing, because the
		// fragment manager has already restored the list. Only the orientation lock and radio
		// buttons are set again.
		if ((mCurrentFragment == -1) || (mCurrentFragment == LIVE_VIDEO_FRAGMENT)) {
			showVideoFragment();
		} else {
			showEventFragment();
		}
		// Lets the hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent()");
		// A re-delivered intent only switches to the video tab; mCamId and mTriggerMode keep their
		// values from the first launch.
		showVideoFragment();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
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
		// Checked on every resume. NEW_TASK with CLEAR_TASK starts login in a new, emptied task,
		// which removes this activity along with the rest of the old task.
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
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState: mCurrentFragment=" + mCurrentFragment);
		super.onSaveInstanceState(outState);
		outState.putInt("mCurrentFragment", mCurrentFragment);
		outState.putString("mCamId", mCamId);
		outState.putBoolean("mIsLocal", mIsLocal);
		outState.putInt("mTriggerMode", mTriggerMode);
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
		Log.d(TAG, "onBackPressed() - mTriggerMode= " + mTriggerMode);

		// Opened from NFT or from a recording, back goes to ContentActivity. CLEAR_TOP pops any
		// activities above an existing ContentActivity instance, and finish removes this one.
		// Normal mode falls through to the default back behavior.
		if (mTriggerMode == LIVE_TRIGGER_MODE_NFT
				|| mTriggerMode == LIVE_TRIGGER_MODE_REC) { // via NFT or recording: go to content
			Intent i = new Intent(LiveViewActivity.this, ContentActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			super.onBackPressed(); // goto prev activity
		}
	}

	@Override
	public void onXmppDisconnected() {
		// Only logs; the activity stays open and no tab changes.
		Log.d(TAG, "onXmppDisconnected: do nothing");
	}

	private void showVideoFragment() {
		// Live video may rotate freely, unlike the events tab, which is pinned to portrait.
		Screen.unlockOrientation(LiveViewActivity.this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		changeFragment(LIVE_VIDEO_FRAGMENT, null);
		mBtnTabEvent.setChecked(false);
		mBtnTabVideo.setChecked(true);
	}

	private void showEventFragment() {
	  // The portrait request is made before locking, so the lock captures portrait rather than the
	  // current orientation.
	  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Screen.lockOrientation(LiveViewActivity.this);

		changeFragment(LIVE_EVENT_FRAGMENT, null);
		mBtnTabEvent.setChecked(true);
		mBtnTabVideo.setChecked(false);
	}
	
	private void changeFragment(int targetFragment, Bundle bundle) {
		Log.d(TAG, "changeFragment - IN: mCurrentFragment=" + mCurrentFragment
				+ ", targetFragment=" + targetFragment);

		// Switching to the tab already shown does nothing. This also skips a redundant transaction
		// when onCreate re-selects a restored tab.
		if (mCurrentFragment != targetFragment) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			switch (targetFragment) {
			case LIVE_VIDEO_FRAGMENT:
				// The tag lookup returns a fragment already held by the manager, for example after
				// recreation, so its state is kept. Only when none exists is a new one built for
				// mCamId.
				mLiveViewFragment = (LiveViewFragment) fragmentManager.findFragmentByTag(
						"LiveViewFragment");

				if (mLiveViewFragment == null) {
					mLiveViewFragment = LiveViewFragment.newInstance(mCamId);
					Log.d(TAG, "changeFragment: new LIVE_VIDEO_FRAGMENT=" + mLiveViewFragment);
				}
				// replace on the single container removes whichever tab fragment is there, so only
				// one tab is attached at a time.
				transaction.replace(R.id.live_detail_container, mLiveViewFragment,
						"LiveViewFragment");
				Log.d(TAG, "changeFragment: 2b.show LIVE_VIDEO_FRAGMENT");
				break;
			case LIVE_EVENT_FRAGMENT:
				mRecListFragment = (RecsFragment) fragmentManager.findFragmentByTag(
						"RecordingsFragment");

				if (mRecListFragment == null) {			
					mRecListFragment = RecsFragment.newInstance(mCamId);
					Log.d(TAG, "changeFragment: new LIVE_EVENT_FRAGMENT=" + mRecListFragment);
				}
				transaction.replace(R.id.live_detail_container, mRecListFragment,
						"RecordingsFragment");
				Log.d(TAG, "changeFragment: 2b.show LIVE_EVENT_FRAGMENT");
				break;
			default:
				Log.e(TAG, "changeFragment: failed - 2.show targetFragment=" + targetFragment);
				break;
			}
			 try {
				 Log.d(TAG, "changeFragment: 3.committing fragment transaction...");
			// Unlike commit, this does not throw just because state has already been saved. The
			// transaction still runs asynchronously, after this call returns.
			transaction.commitAllowingStateLoss();
			Log.d(TAG, "changeFragment: 3.commit fragment transaction - succeed");
			// Set only on the success path; if the commit throws, the previous index stays.
			mCurrentFragment = targetFragment;
			 } catch (IllegalStateException e) {
			
			 Log.d(TAG,"changeFragment: 3.commit fragment transaction - failed (e.g. background or rotation)");
			 e.printStackTrace();
			 }

			Log.d(TAG, "changeFragment - OUT: mCurrentFragment=" + mCurrentFragment
					+ ", targetFragment=" + targetFragment);
		}
	}
	
	/**
	 * Adds the XMPP fragment with no container under a fixed tag, then hides it. The tag is how
	 * later calls and recreation find the same instance.
	 */
	private void initXmppServiceFragment() {
		Log.d(TAG, "initXmppServiceFragment - IN");
		
		 try {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		XmppServiceFragment mXmppServiceFragment = (XmppServiceFragment) getSupportFragmentManager()
				.findFragmentByTag("XmppServiceFragment");
		
		if (mXmppServiceFragment == null) {
			mXmppServiceFragment = XmppServiceFragment.newInstance();
			Log.d(TAG, "mXmppServiceFragment is null");
		}
		
		// Keeps the same instance from being added twice when it already belongs to this activity.
		if (!mXmppServiceFragment.isAdded()) {
			ft.add(mXmppServiceFragment, "XmppServiceFragment");
		}
		ft.hide(mXmppServiceFragment);
		ft.commitAllowingStateLoss();
		 } catch (IllegalStateException e) {
				Log.d(TAG, "initXmppServiceFragment: commit fragment transaction (e.g. background or rotation)");
				e.printStackTrace();
		 }

		Log.d(TAG, "initXmppServiceFragment - OUT");
	}

	@Override
	public void onCookieUnauthorized() {
	  // Only logs; no navigation follows.
	  Log.d(TAG, "onCookieUnauthorized");
	  
	}

  @Override
  public void onActionBarTitleChange(String title) {
    // Only logs; the title is not shown anywhere.
    Log.d(TAG, "title= " + title);
    
  }

  @Override
  public void onRecordingClicked(Recording rec) {
    // Extra keys here are the ones RecDetailActivity copies whole into its detail fragment.
    Intent intent = new Intent(LiveViewActivity.this, RecDetailActivity.class);
    intent.putExtra("video_type", "rec");
    intent.putExtra("video_url", rec.getUrl());
    intent.putExtra("video_filename", rec.getFilename());
    intent.putExtra("video_time", rec.getTimeLong());
    intent.putExtra("video_duration", rec.getDuration());
    intent.putExtra("video_trigger", rec.getTriggerType());
    intent.putExtra("video_timezone", rec.getTimezone());
    intent.putExtra("video_cam_name", rec.getCamName());
    intent.putExtra("video_cam_id", rec.getCamId());

    // Privacy data is sent only when both metadata and privacy are non-null. Otherwise just the
    // false flag goes out, so the receiver must check video_cam_privacy before reading the width,
    // height or area extras.
    if(rec.getMetadata() != null && rec.getMetadata().getPrivacy() != null) {
      intent.putExtra("video_cam_privacy", true);
      intent.putExtra("video_cam_width", rec.getMetadata().getPrivacy().getWidth());
      intent.putExtra("video_cam_height", rec.getMetadata().getPrivacy().getHeight());
      intent.putParcelableArrayListExtra("video_cam_area", rec.getMetadata().getPrivacy().getAreaList());
    }else{
      intent.putExtra("video_cam_privacy", false);
    }

    startActivity(intent);
  }
}
