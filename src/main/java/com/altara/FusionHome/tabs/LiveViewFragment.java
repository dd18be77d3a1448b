/*
 * Shows a camera's live video screen, using a LiveViewController for streaming and camera commands
 * and a PttRecorder for push-to-talk audio. Lifecycle callbacks pass a configuration-change flag
 * to the controller, so a rotation pauses and resumes it instead of restarting it. The controller
 * reports cam info, rotor angles, keep-alives and failures back through listener callbacks, and
 * these update the labels, pan slider and dialogs. Touch handling shares one bar timer that hides
 * the toolbar in landscape after five idle seconds. The pan slider, home/center buttons and a
 * press-and-hold "set home" button all send pan angles through the controller and share one slider
 * animation timer.
 */
package com.altara.FusionHome.tabs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altara.FusionHome.R;
import com.altara.FusionHome.controller.LiveViewController;
import com.altara.FusionHome.controller.LiveViewLocalController;
import com.altara.FusionHome.controller.LiveViewPublicController;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.CamStatus;
import com.altara.FusionHome.entity.VideoState;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.PanSlider;
import com.altara.FusionHome.util.PttRecorder;
import com.altara.FusionHome.util.Screen;
import com.altara.FusionHome.util.VideoPlayer;
import com.altara.FusionHome.util.ZoomIndicator;
import com.altara.FusionHome.util.ZoomVideoView;
import com.google.android.exoplayer.ExoPlayer;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Acts as the listener for the controller, the video player and the recorder, so their callbacks
 * all update this fragment's views and state.
 */
public class LiveViewFragment extends Fragment implements
		LiveViewController.Listener, VideoPlayer.Listener,
		PttRecorder.PttRecorderListener {

	/**
	 * Largest drift, in slider degrees from where a drag began, that still counts as holding the
	 * thumb still; for example, starting at 30, a move to 34 keeps the set-home countdown running,
	 * but a move to 36 restarts it.
	 */
	private static final int SET_HOME_TOLERANCE = 5;

	public static final String TAG = "LiveViewFragment";
	/**
	 * Read from the fragment arguments in onCreate and used to pick the controller.
	 */
	private String mCamId;

	/**
	 * Marker value of the controller's current angle; while getCurrentAngle() returns it, the pan
	 * buttons show the not-ready toast and showPanSlider keeps the slider hidden.
	 */
	public static final int PANNING_NOT_READY = 1000;

	public static final int TEST_DATA_BITRATE = 500;
	public static final int TEST_DATA_DURATION = 120;
	public static final int TEST_DATA_PORTION = 2;
	public static final int TEST_PACKET_SIZE = 1316;

	/**
	 * Receives every touch on the root view so that a single tap can toggle the bars and pan
	 * slider.
	 */
	private GestureDetector gestureDetector;

	/**
	 * Created with the fragment, so runnables posted to it run on the looper of the thread that
	 * built the fragment; dialogs are shown through it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Null until startLoading runs, and reset to null in onPause; while it is null, pressing PTT
	 * only shows a "not ready" toast.
	 */
	private PttRecorder mRecorder;
	/**
	 * Holds the mute, loaded and ended flags; with retained instance it survives rotation, so
	 * onResume can reapply the user's mute choice.
	 */
	private VideoState mState;
	/**
	 * Replaced by recreateController when cam info arrives, so listeners must read this field at
	 * call time rather than keep a copy.
	 */
	private LiveViewController mController;
	/**
	 * Pattern is built once in onCreate; showCamInfo changes its time zone to the camera's zone
	 * before the clock label is formatted.
	 */
	private SimpleDateFormat mDateFormat;

	private TextView mCamOfflineLabel;
	private TextView mLiveLabel;
	private ZoomVideoView mVideoView;
	private ZoomIndicator mZoomIndicator;
	private ImageView mCamOfflineImage;
	private ProgressBar mPgbLoad;
	private PanSlider mPanSlider;
	private EditText mPanLabel;
	private FrameLayout mPanSetHomeLayout;

	// navigation bar

	private FrameLayout mMicFrameLayout;
	private ImageView mAnimateMic;
	private ImageButton mBtnMute;
	private ImageButton mBtnPTT;
	private ImageButton mPanHomeButton;
	private ImageButton mPanCenterButton;
	/**
	 * One toast reused for every pan-not-ready case, so show and cancel act on the same instance
	 * instead of stacking copies.
	 */
	private Toast mPanNotReadyToast;

	// top bar

	private AudioManager mAM;

	private ImageButton btnPip;
	private ImageButton btnRec;
	private ImageButton btnLeft;
	private ImageButton btnRight;
	private ImageButton mBtnQuit;
	private TextView mCamNameLabel;
	private TextView mSubscriptionLabel;
	private TextView mSsidLabel;
	private ImageView mWifiStrengthImageView;

	/**
	 * Decides the layout mode: landscape hides and shows the bars on a timer, portrait shows cam
	 * name, subscription and Wi-Fi labels.
	 */
	private int mOrientation;
	/**
	 * Five-second one-shot countdown; callers cancel then start it to restart the idle period, and
	 * its finish hides the bars in landscape.
	 */
	private CountDownTimer mBarTimer;
	/**
	 * True only between an onPause caused by a configuration change and the next onResume; the
	 * controller gets it in pause, stop, start and resume.
	 */
	private boolean mIsChangingConfigurations = false;

	private Context mContext;
	private View mRootView;
	/**
	 * Shared by the home and center buttons and by releasePanning, so starting a new slider
	 * animation or a manual pan cancels the running one.
	 */
	private CountDownTimer mPanAnimateTimer;
	private LinearLayout mToolBar;
	/**
	 * Lets onPause end a talk that is still held down when the fragment leaves the screen.
	 */
	private boolean isPttDown = false;

    // Update the live clock label on every time tick
    private BroadcastReceiver tickReceiver = new BroadcastReceiver(){
		public void onReceive(Context context,Intent intent){
	    	// TIME_TICK is a system broadcast sent once a minute, so the clock label refreshes at
	    	// each minute boundary.
	    	if(intent.getAction() == "android.intent.action.TIME_TICK"){
	    		mLiveLabel.setText(mDateFormat.format(System.currentTimeMillis()));
	    	}
		 }
    };

    /**
     * Registered on the local broadcast manager in onResume and removed in onPause; it only logs,
     * and any action other than the two checked here goes to the error log line.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();       
			String status = intent.getStringExtra("status");
			Log.i(TAG, "broadcastReceiver: action=" + action + ", status=" + status);

			if(action.equals("com.altara.FusionHome.xmpp.action.XMPP.PUSH_TO_TALK")) {
				Log.d(TAG, "broadcastReceiver: push to talk success");
			} else if(action.equals("com.altara.FusionHome.xmpp.action.XMPP.AUDIO_UPLOADED")) {
            	String cam_id = intent.getStringExtra("cam_id");
				Log.i(TAG, "Audio uploaded for " + cam_id);
			} else {
				Log.e(TAG, "unhandled intent - " + action + ", status=" + status);
            }
		}
    };

	private Runnable startLocalTesting = new Runnable() {
		@Override
		public void run() {
		}
	};

	private Runnable doNetworkTesting = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Create the fragment passing a cam_id to display it's live view 
	 */
	public static LiveViewFragment newInstance(String camId) {
		Log.d(TAG, "newInstance(): camId=" + camId);
		LiveViewFragment fragment = new LiveViewFragment();

		Bundle bundle = new Bundle();
		// This key must match the one read in onCreate, or mCamId comes back null.
		bundle.putString("arg.live.cam_id", camId);
		fragment.setArguments(bundle);
		return fragment;
	}
	/**
	 * Turns a single tap on the video area into a toggle between showing and hiding the bars and
	 * pan slider.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down keeps the detector tracking the gesture, so onSingleTapUp is
			// delivered.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A visible slider means the controls are up, so the tap hides them; in portrait
			// hideAllIcon changes nothing, so only the show branch has an effect there.
			if (mPanSlider.getVisibility() == View.VISIBLE) {
				mBarTimer.cancel();
				hideAllIcon();
			} else {
				showAllIcon();
				showPanSlider();
			}

			return super.onSingleTapUp(e);
		}
	}
	/** Override methods of super class **/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);

		super.onCreate(savedInstanceState);

		// Keeps this instance, with its controller, state and timers, across rotation; onCreate
		// then runs once while onCreateView runs for each new view.
		setRetainInstance(true);

		mContext = getActivity().getApplicationContext();

		mOrientation = getResources().getConfiguration().orientation;
		// Joins the locale's date pattern and time pattern and appends " z" so the label also
		// shows the time zone name; the casts require both formats to be SimpleDateFormat.
		String pattern = ((SimpleDateFormat) DateFormat
				.getDateFormat(getActivity().getApplicationContext())).toPattern()
				+ ", "
				+ ((SimpleDateFormat) DateFormat
				.getTimeFormat(getActivity().getApplicationContext())).toPattern()
				+ " z";
		Log.d(TAG, "onCreate: dateformat pattern= " + pattern);
		mDateFormat = new SimpleDateFormat(pattern);
		mCamId = getArguments().getString("arg.live.cam_id");

		// create a new mState
		mState = new VideoState("live");
		
		// Resets every playback flag for a fresh screen; since the instance is retained, this runs
		// only on first creation.
		mState.socketStarted = false;
		mState.playerStarted = false;
		mState.isPaused = false;
		mState.isMuted = false;
		mState.isLoaded = false;
		mState.isEnded = false;
		
		// Both the duration and the interval are 5000 ms, so onTick does no work and only onFinish
		// matters.
		mBarTimer = new CountDownTimer(5000, 5000) {
			public void onTick(long millisUntilFinished) {
				return;
			}
			public void onFinish() {
				hideAllIcon();
				return;
			}
		};

		// Needs mCamId, so it must follow the argument read above.
		mController = createController(mCamId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView() - IN");

		// Read again because each rotation builds a new view while the retained onCreate does not
		// run again.
		mOrientation = this.getResources().getConfiguration().orientation;
		mRootView = inflater.inflate(
				R.layout.fragment_live_detail, container, false);

		// assign resource to object

		// Video Container
		mVideoView = (ZoomVideoView) mRootView
				.findViewById(R.id.live_video_view);
		mCamOfflineImage = (ImageView) mRootView
				.findViewById(R.id.cam_offline_image);
		mCamOfflineLabel = (TextView) mRootView
				.findViewById(R.id.cam_offline_label);

		mPanSlider = (PanSlider) mRootView.findViewById(R.id.panSlider);
		mLiveLabel = (TextView) mRootView.findViewById(R.id.live_time_label);
		mPgbLoad = (ProgressBar) mRootView
				.findViewById(R.id.live_loading_progress);

		// top tool bar
		mBtnQuit = (ImageButton) mRootView.findViewById(R.id.live_quit_button);
		mCamNameLabel = (TextView) mRootView.findViewById(R.id.cam_name_label);
		mSubscriptionLabel = (TextView) mRootView
				.findViewById(R.id.subscription_name);
		mSsidLabel = (TextView) mRootView.findViewById(R.id.wifi_ssid);
		mWifiStrengthImageView = (ImageView) mRootView
				.findViewById(R.id.wifi_strength);
		mPanLabel = (EditText) mRootView.findViewById(R.id.pan_label);

		// set home layout
		mPanSetHomeLayout = (FrameLayout) mRootView
				.findViewById(R.id.live_set_home);

		// navigation bar
		mToolBar = (LinearLayout) mRootView.findViewById(R.id.live_tool_bar);
		mBtnPTT = (ImageButton) mRootView.findViewById(R.id.live_push_to_talk);
		mBtnMute = (ImageButton) mRootView.findViewById(R.id.live_mute_button);
		mPanHomeButton = (ImageButton) mRootView
				.findViewById(R.id.pan_home_button);
		mPanCenterButton = (ImageButton) mRootView
				.findViewById(R.id.pan_center_button);
		mMicFrameLayout = (FrameLayout) mRootView
				.findViewById(R.id.animate_mic_layout);
		mAnimateMic = (ImageView) mRootView.findViewById(R.id.animate_mic);

		// Adjust playing ratio
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mVideoView.setVisibleEqualsOriginal(true);
		}

		// Set ZoomVideoView to LiveVideoController
		mController.setVideoView(mVideoView);

		// Tapping the set-home button saves the slider's current degree as the camera's home
		// angle, then hides the button and re-enables the slider.
		mPanSetHomeLayout.setOnClickListener(new View.OnClickListener() {
                                                 public void onClick(View v) {
                                                     mController.setHomeAngle(mPanSlider.getDegree());
                                                     hideSetHome();
                                                 }
                                             }
		);

		// Support Mute
		mAM = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Toggles from the stored flag, and setMute(boolean) also writes the new value back into
		// mState.
		mBtnMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LiveViewFragment.this.setMute(!mState.isMuted);
			}
		});

		// Close LiveViewActivity
		mBtnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick - QUIT");
				getActivity().onBackPressed();
			}
		});

		// Support PTT onTouch Listener
		mBtnPTT.setOnTouchListener(new View.OnTouchListener() {
			boolean isRecording = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int action = event.getAction();
				// With no recorder, every touch event on the button shows the toast and falls
				// through to return false.
				if (mRecorder != null) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							Screen.lockOrientation(getActivity());
							Log.d(TAG, "AUDIO ACTION_DOWN");
							// show animation
							mMicFrameLayout.setVisibility(View.VISIBLE);

							// Pulses the mic icon between full and 80% size around its centre,
							// reversing each second until ptt_actionUp clears it.
							Animation animation = new ScaleAnimation(1.0f,
									0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animation.setRepeatMode(Animation.REVERSE);
							animation
									.setRepeatCount(Animation.INFINITE);
							animation.setDuration(1000);
							mAnimateMic.startAnimation(animation);

							isPttDown = true;

							// keep navigation bar visible while talking
							mBarTimer.cancel();
							Log.d(TAG, "barTimer(audio_down): " + String.valueOf(mBarTimer));
							mRecorder.prepare();
							mRecorder.start();
							// Mute is forced on without touching mState.isMuted, so ptt_actionUp
							// can restore the user's own choice afterwards.
							LiveViewFragment.this.mBtnMute.setEnabled(false);
							LiveViewFragment.this.setMute(true, false);
							v.setBackgroundColor(getResources().getColor(
									R.color.player_btn_down));
							isRecording = true;
							// Consuming ACTION_DOWN is what makes the view receive the matching UP
							// or CANCEL event.
							return true;
						// CANCEL is handled like UP, so a touch stolen by a parent still stops
						// recording and unlocks the orientation.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							Log.d(TAG, "AUDIO ACTION_UP");
							isPttDown = false;
							ptt_actionUp();
							return true;
						default:
							break;
					}
				} else {
					 Toast.makeText(getActivity(), "Push to talk not ready", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		
		mPanNotReadyToast = Toast.makeText(getActivity(), MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_LIVE_PAN_NOT_READY), Toast.LENGTH_SHORT);
		/**
		 * Press Home button => pan to the saved home angle
		 */
		mPanHomeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Panning needs both a ready controller and a known current angle; otherwise only
				// the not-ready toast appears.
				if (mController.isReady() && mController.getCurrentAngle() != PANNING_NOT_READY) {
					mPanNotReadyToast.cancel();
					mController.panHome();

					// show the slider while the camera pans
					showPanSlider();

					// Cancels a running animation, so two timers don't fight over the slider.
					if (mPanAnimateTimer != null) {
						mPanAnimateTimer.cancel();
					}

					// animate the slider towards the home angle
					mPanAnimateTimer = new CountDownTimer(2000, 10) {
						// These field initialisers run when the timer is built on click, so they
						// capture the starting offset from home at that moment.
						int homeDegree = mController.getHomeAngle();
						int tmpDegree = mPanSlider.getDegree() - homeDegree;

						public void onTick(long millisUntilFinished) {
							// Moves linearly from the start to home over 2 s; for example, start
							// 60 and home 20 give tmpDegree 40, and at 1000 ms left the slider
							// shows 40 * 0.5 + 20 = 40.
							mPanSlider.setDegree((int) (tmpDegree * (millisUntilFinished / 2000f)) + homeDegree);
							mPanSlider.invalidate();
						}

						public void onFinish() {
							// The last tick may stop short of home, so the final angle is set
							// exactly and also stored on the controller.
							mController.setCurrentAngle(homeDegree);
							mPanSlider.setDegree(homeDegree);
							mBarTimer.start();
						}
					};
					mPanAnimateTimer.start();
				} else {
					mPanNotReadyToast.show();
				}
			}
		});

		/**
		 * Press Center button => pan back to 0 degree
		 */
		mPanCenterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mController.isReady() && mController.getCurrentAngle() != PANNING_NOT_READY) {
					mPanNotReadyToast.cancel();
					mController.panCenter();

					// show the slider while the camera pans
					showPanSlider();

					// recycle this timer
					if (mPanAnimateTimer != null) {
						mPanAnimateTimer.cancel();
					}

					// animate the slider towards the center
					mPanAnimateTimer = new CountDownTimer(2000, 10) {
						// Captures the slider position when the button is clicked, so the
						// animation scales it down to 0.
						int tmpDegree = mPanSlider.getDegree();

						public void onTick(long millisUntilFinished) {
							// Linear fall toward 0; for example, from 60 with 500 ms left the
							// slider shows 60 * 0.25 = 15.
							mPanSlider.setDegree((int) (tmpDegree * (millisUntilFinished / 2000f)));
							mPanSlider.invalidate();
						}

						public void onFinish() {
							// Sets exactly 0 because the last tick can leave a small remainder.
							mController.setCurrentAngle(0);
							mPanSlider.setDegree(0);
							mBarTimer.start();
						}
					};
					mPanAnimateTimer.start();
				} else {
					mPanNotReadyToast.show();
				}
			}
		});

		// panning is only available while the cam is on (state 0)
		if (mController.getState() != CamStatus.ONLINE) {
			// Each new view starts from the layout's button state, so offline cameras get the pan
			// buttons disabled here again.
			mPanCenterButton.setEnabled(false);
			mPanHomeButton.setEnabled(false);
		}

		mPanSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Degree at the start of the current drag, used both for the tolerance check and as
			// the previous angle sent with panDegree.
			int oldDegree;

			// holding the thumb still shows the "set home" button
			CountDownTimer panSetHomeTimer = new CountDownTimer(500, 100) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Log.d(TAG, "PanSlider: show setHome button");
					Rect currentRect = mPanSlider.getThumb().getBounds();
					// Centres the set-home layout over the thumb; for example, thumb bounds 100 to
					// 140 and a layout 60 wide give x = 120 - 30 = 90.
					mPanSetHomeLayout.setX(-mPanSetHomeLayout.getWidth() / 2
							+ (currentRect.right + currentRect.left) / 2);
					mPanSetHomeLayout.setVisibility(View.VISIBLE);
					// Disabling the slider freezes the thumb under the set-home button until
					// hideSetHome re-enables it.
					mPanSlider.setEnabled(false);
					// Holding still also commits the pan to the current thumb position, just as
					// releasing the thumb does.
					releasePanning();
				}
			};

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Rect currentRect = mPanSlider.getThumb().getBounds();
				// Only a move beyond the tolerance hides the set-home button and, for user drags,
				// restarts the 500 ms hold countdown; smaller moves let the countdown finish.
				if (Math.abs(oldDegree - mPanSlider.getDegree()) > SET_HOME_TOLERANCE) {
					if (fromUser) {
						panSetHomeTimer.cancel();
						panSetHomeTimer.start();
					}
					hideSetHome();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				PanSlider panSlider = (PanSlider) seekBar;
				Screen.lockOrientation(getActivity());
				// keep navigation bar visible while panning
				mBarTimer.cancel();
				mToolBar.setVisibility(View.VISIBLE);
				mBtnQuit.setVisibility(View.VISIBLE);

				// Stored before the countdown starts so the tolerance check compares against the
				// drag's starting point.
				oldDegree = panSlider.getDegree();
				Log.d(TAG, "PanSlider: onStartTrackingTouch, oldDegree="
						+ oldDegree);

				panSetHomeTimer.start();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				releasePanning();
			}
			
			private void releasePanning() {
				// A running home/center animation would otherwise overwrite the angle the user
				// just chose.
				if (mPanAnimateTimer != null) {
					mPanAnimateTimer.cancel();
				}

				Screen.unlockOrientation(getActivity());
				int newDegree = mPanSlider.getDegree();
				Log.d(TAG, "PanSlider: onStopTrackingTouch, newDegree=" + newDegree);
				mController.setCurrentAngle(newDegree);
				// Stores the new angle first, so showPanSlider and the buttons see it, then asks
				// the controller to pan from the old angle to the new one.
				mController.panDegree(newDegree, oldDegree);
				mBarTimer.start();
				panSetHomeTimer.cancel();
			}
		});

		// Add gesture listener to root view
		// rootview can set OnTouchListener
		gestureDetector = new GestureDetector(getActivity().getBaseContext(), new GestureListener());
		mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
				// Any touch hides the set-home button; the bar timer is held while a finger is
				// down and restarted on lift, so the bars stay up during touches.
				final int action = MotionEventCompat.getActionMasked(event);
				hideSetHome();
				if (action == MotionEvent.ACTION_DOWN) {
					mBarTimer.cancel();
				}
				if (action == MotionEvent.ACTION_UP) {
					mBarTimer.start();
				}
				
            	gestureDetector.onTouchEvent(event);
            	// The gesture detector only watches; whether the event is consumed depends on the
            	// video view's zoom handling.
            	return mVideoView.handleZoomEvent(event);
            }
        });
		
		// Dynamic adjustment UI while ViewTree created 
		ViewTreeObserver vto = mRootView.getViewTreeObserver();
		// View widths are only known after the first layout pass, so the PTT sizing is done here
		// and the listener then removes itself so it runs once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// disallow PTT
		    	Boolean isPttEnabled = getResources().getBoolean(R.bool.live_enable_ptt);
		        if(!isPttEnabled) {
		        	Log.d(TAG, "onGlobalLayout: PTT is disabled => hide PTT button");
		        	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mBtnPTT.getLayoutParams();
		        	// A weight of 0 removes the PTT button's share of the toolbar's width, so the
		        	// other buttons fill the space.
		        	param.weight = 0;
		            mBtnPTT.setLayoutParams(param);
		            mBtnPTT.invalidate();
		            mBtnPTT.requestLayout();
		            
		            mMicFrameLayout.setVisibility(View.INVISIBLE);
		        }
		        else {
		        	Log.d(TAG, "onGlobalLayout: PTT is enabled => prepare PTT animation layout");
		        	PercentRelativeLayout.LayoutParams param = (PercentRelativeLayout.LayoutParams) mMicFrameLayout.getLayoutParams();
		        	// Makes the mic animation frame as wide as the PTT button.
		        	param.width = mBtnPTT.getWidth();
		            mMicFrameLayout.setLayoutParams(param);
		            mMicFrameLayout.invalidate();
		            mMicFrameLayout.requestLayout();
		            Log.d(TAG, "onGlobalLayout: PTT button width=" + mBtnPTT.getWidth()
							+ ", PTT animation width=" + param.width
							+ ", PTT button getX=" + mBtnPTT.getX());
					// With equal widths the centring offset is 0, so the frame's x becomes the
					// button's x.
					mMicFrameLayout.setX((mBtnPTT.getWidth() - param.width) / 2 + mBtnPTT.getX());
		        }

		        // remove listener
		        ViewTreeObserver obs = mRootView.getViewTreeObserver();
		    	obs.removeOnGlobalLayoutListener(this);
		    }
		});
		
		Log.i(TAG, "onCreateView() - OUT");

		return mRootView;
	}
	
	/* APP Lifecycle related events*/
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
		// Passes true only when the preceding pause came from a configuration change, so the
		// controller can keep its player.
		mController.start(mIsChangingConfigurations );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume() - IN");
		mController.resume(mIsChangingConfigurations);
		// Cleared once consumed, so a later pause from Home or Back is not treated as a rotation.
		mIsChangingConfigurations  = false;
		IntentFilter iff = new IntentFilter("com.altara.FusionHome.xmpp.action.XMPP.RELAY_STARTED");
        iff.addAction("com.altara.FusionHome.xmpp.action.XMPP.NETWORK_TESTING");
        iff.addAction("com.altara.FusionHome.xmpp.action.XMPP.PUSH_TO_TALK");
        iff.addAction("com.altara.FusionHome.xmpp.action.XMPP.AUDIO_UPLOADED");
        // Registered with the activity instance and removed with the same one in onPause; the
        // receivers must stay paired to avoid a leaked registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, iff);     
        // TIME_TICK can only be received through a receiver registered in code, as done here.
        getActivity().registerReceiver(tickReceiver,new IntentFilter(Intent.ACTION_TIME_TICK));
		// A ready controller already has cam info, so the screen and recorder are built at once;
		// otherwise getCamInfo leads to onCamInfoReceived, which rebuilds the controller and calls
		// startLoading.
		if (mController.isReady()) {
			showCamInfo();
			showAllIcon();
			startLoading();
		} else {
			mController.getCamInfo();
		}
		// Reapplies the stored mute choice to the audio stream, which onPause may have unmuted.
		setMute(mState.isMuted);
		Log.i(TAG, "onResume() - OUT");
	}
	
	@Override
    public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause() - IN");
		// Ends a talk that is still held, so the recorder is stopped and the orientation unlocked
		// before the recorder is released below.
		if (isPttDown)
			ptt_actionUp();
		// Muting lowers the device-wide music stream, so it is restored on leaving; passing false
		// leaves mState.isMuted as it was for onResume.
		if(mAM.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			setMute(false, false);
		};
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        getActivity().unregisterReceiver(tickReceiver);
        
        // Only a configuration change sets the flag; finishing and going to the background both
        // clear it, so the controller fully pauses.
        if (getActivity().isChangingConfigurations()) {
			mIsChangingConfigurations  = true;
			// DO NOT DESTORY MEDIA PLAYER
		} else if (getActivity().isFinishing()) {
			mIsChangingConfigurations  = false;
		} else {
			// the call is from back/home/notification key, try to resume while
			// onResume
			mIsChangingConfigurations  = false;
		}
        
        // Releasing here means PTT stays unavailable until startLoading builds a new recorder.
        if (mRecorder != null) {
   			mRecorder.release();
   			mRecorder = null;
   		}
		// Called last so the controller sees the flag decided above.
		mController.pause(mIsChangingConfigurations);
        Log.d(TAG, "onPause() - OUT");
    }
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
		mController.stop(mIsChangingConfigurations);
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.d(TAG, "onDestroyView()");
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
		Log.d(TAG, "onDestroy()");
    }
	
	// End of APP Lifecycle events
	////////////////////////////////////////////////////////////////////////////
	
	private LiveViewController createController(String camId) {
		Log.d(TAG, "createController() - camId= "+camId);
		Context c = getActivity().getApplicationContext();
		// The controller is built from the application context, so it does not hold a reference to
		// the activity.
		LiveViewController controller = LiveViewController.getController(c, camId);
		controller.setListener(this);
		return controller;
	}
	
	private LiveViewController recreateController(String info, boolean isLocal) {
		// Removes the old controller's receiver before the replacement registers its own, so
		// broadcasts are not handled twice.
		mController.unregisterBroadcastReceiver();
		LiveViewController liveViewController = null;
		// The cam-info callback decides between the local and public controller classes; both are
		// created from the same info string.
		if (isLocal) {
			liveViewController = new LiveViewLocalController(mContext, info);
		} else {
			liveViewController = new LiveViewPublicController(mContext, info);
		}
		liveViewController.setListener(this);
		
		showCamInfo();
		
		liveViewController.setVideoView(mVideoView);
		// false because this is a fresh controller, not one carried over a rotation, so it starts
		// and resumes fully.
		liveViewController.start(false);
		liveViewController.resume(false);
		
		return liveViewController;
	}
	
	private void showAllIcon() {
		Log.i(TAG, "showAllIcon()");
		// In landscape the bars are shown and the 5 s countdown restarted; once playback has ended
		// the countdown is not restarted, so the bars stay visible.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBarTimer.cancel();
			mToolBar.setVisibility(View.VISIBLE);
			mBtnQuit.setVisibility(View.VISIBLE);

            if(!mState.isEnded)
                mBarTimer.start();
		} else {
			// Portrait keeps its toolbar and only hides the quit button.
			mBtnQuit.setVisibility(View.INVISIBLE);
		}
	}
	private void hideAllIcon() {
		Log.i(TAG, "hideAllIcon() - mOrientation= " + mOrientation);

		// In portrait nothing is hidden, since the bars there are part of the fixed layout.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mToolBar.setVisibility(View.INVISIBLE);
            mBtnQuit.setVisibility(View.INVISIBLE);
            mPanSlider.setVisibility(View.INVISIBLE);
			mPanSetHomeLayout.setVisibility(View.INVISIBLE);
		}
	}
	
    private void showRetryDialog(final int code, final String message){
    	showRetryDialog(code, message, null);
    }
    
    private void showOkDialog(final int code){
		// Any exception, such as a null activity after the fragment detaches, is caught and
		// printed instead of crashing.
		try {
			MessageUtil.showErrorDialog(getActivity(),
					getActivity().getString(
							R.string.title_live_streaming_err),
					MessageUtil.getErrorMessage(getActivity(),
							code));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void showRetryDialog(final int code, final String message, final String detail){
    	// Posted through mHandler so callers on other threads can report failures; the dialog is
    	// built when the runnable runs.
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setTitle(getString(R.string.title_live_streaming_err));

		        // Add the buttons
		        // ok => just close the dialog
		        builder.setNeutralButton(getString(R.string.btn_common_ok), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                   }
		               });
		        
		        // retry
		        builder.setPositiveButton(getString(R.string.btn_common_retry), new DialogInterface.OnClickListener() {
		                   // A ready controller retries streaming directly; otherwise it asks for
		                   // cam info again, which rebuilds the controller on arrival.
		                   public void onClick(DialogInterface dialog, int id) {
		                       // restart streaming, or ask again for the cam info it needs
		                	   if (mController.isReady()) mController.startStreaming();
		                	   else mController.getCamInfo();
		                	   dialog.cancel();

		                   }
		               });
		        
		        // add show/hide detail textview => don't use native builder
		        LayoutInflater inflater = getActivity().getLayoutInflater();
		        View view = inflater.inflate(R.layout.dialog_error_detail, null);
		        TextView txtError = (TextView) view.findViewById(R.id.dialog_error_text_view);
		        txtError.setText(message);
		        
		        // The show/hide toggle appears only when there is a non-empty detail; otherwise
		        // the dialog holds just the message.
		        if(detail != null && !detail.equals("")){
    		        final TextView txtDetail = (TextView) view.findViewById(R.id.dialog_detail_text_view);
    		        final TextView txtToggle = (TextView) view.findViewById(R.id.dialog_toggle_text_view);
    		        txtToggle.setVisibility(View.VISIBLE);
    		        txtDetail.setText(getString(R.string.lbl_live_error_details) + detail);
                    txtToggle.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The toggle's current text doubles as its state: the show label opens
							// the detail and switches to the hide label, and any other text closes
							// it.
							if(txtToggle.getText().equals(getString(R.string.btn_common_show_detail))){
								txtToggle.setText(getString(R.string.btn_common_hide_detail));
								txtDetail.setVisibility(View.VISIBLE);
							}
							else{
								txtToggle.setText(getString(R.string.btn_common_show_detail));
								txtDetail.setVisibility(View.GONE);
							}
						}
                    });
		        }
		        
		        builder.setView(view);
		        
		        // Create the AlertDialog
		        AlertDialog dialog = builder.create();
		        
		        dialog.show();
			}
		});
    }
	
	private void showPttErrorDialog(final String title, final String message, final int code){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Builds a message such as "Error Code: 7, timeout" with a plain OK button that
				// only closes the dialog.
				AlertDialog dialog = builder.setMessage("Error Code: " + code + ", " + message).setTitle(title)
					.setNeutralButton(getString(R.string.btn_common_ok), null).create();
				dialog.show();
			}
		});
    }
	
	private void showPanSlider(){
		showPanSlider(true);
	}
	
	private void showPanSlider(boolean isShowError) {
		Log.i(TAG, "showPanSlider(): isShowError="+ isShowError + ", camState= " + CamStatus.printState(mController.getState()));
		// Nothing happens unless the camera is online; isShowError false lets showCamInfo try to
		// show the slider without a toast.
		if (mController.getState() == CamStatus.ONLINE) {
			if (!mController.isReady()) {
				if (isShowError) mPanNotReadyToast.show();
			} else if (mController.getCurrentAngle() != PANNING_NOT_READY) {
				mPanSlider.setVisibility(View.VISIBLE);
				mPanNotReadyToast.cancel();
			} else if (isShowError) {
				mPanNotReadyToast.show();
			}
		}
	}
	private void ptt_actionUp() {
		Log.i(TAG, "ptt_actionUp()");
		// Reverses the ACTION_DOWN steps: hides and stops the mic pulse, unlocks the orientation
		// and re-enables mute.
		mMicFrameLayout.setVisibility(View.INVISIBLE);
		mAnimateMic.clearAnimation();

		// release orientation lock
		Screen.unlockOrientation(getActivity());

		mBtnMute.setEnabled(true);
		// Stops and resets the recorder without releasing it, so the next press can prepare and
		// start it again.
		mRecorder.stop();
		mRecorder.reset();
		// Reapplies the user's stored mute choice, undoing the forced mute from the press.
		setMute(mState.isMuted);

		mBtnPTT.setBackgroundColor(
				getResources().getColor(R.color.toolbar));

		// resume timer after 5s
		mBarTimer.start();
	}
	
	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		// On end, the flag set here stops showAllIcon from restarting the hide timer, so the bars
		// stay up in landscape.
		if (playbackState == ExoPlayer.STATE_ENDED) {
			Log.d(TAG, "onStateChanged: failed - playbackState=END");
			// change button state
			mState.isEnded = true;
			showAllIcon();
		} else if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
			Log.d(TAG, "onStateChanged: playbackState=READY");
			mPgbLoad.setVisibility(View.INVISIBLE);
			mState.isLoaded = true;
		} else {
			return;
		}
	}

	@Override
	public void onError(Exception e) { }

	/**
	 * Codes other than these four are ignored. The recorder calls this from its upload thread, so
	 * the dialog is shown on the main thread.
	 */
	@Override
	public void onInitializedError(final int error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error == PttRecorder.ERR_PTT_INIT_RECORDER_FAIL) {
					MessageUtil.showErrorDialog(getActivity(), null,
							MessageUtil.ERR_LIVE_PTT_INIT_RECORDER_FAIL);
				} else if (error == PttRecorder.ERR_PTT_GET_SESSION_TIMEOUT) {
					MessageUtil.showErrorDialog(getActivity(), null,
							MessageUtil.ERR_LIVE_PTT_GET_SESSION_TIMEOUT);
				} else if (error == PttRecorder.ERR_PTT_GET_SESSION_FAIL) {
					MessageUtil.showErrorDialog(getActivity(), null,
							MessageUtil.ERR_LIVE_PTT_GET_SESSION_FAIL);
				} else if (error == PttRecorder.ERR_PTT_UPLOAD_AUDIO_FAIL) {
					MessageUtil.showErrorDialog(getActivity(), null,
							MessageUtil.ERR_LIVE_PTT_UPLOAD_AUDIO_FAIL);
				}
			}
		});
	}

	@Override
	public void onNotInitialized() { 
		// Shown as a short toast rather than a dialog.
		MessageUtil.showToast(getActivity(), MessageUtil.ERR_LIVE_PTT_INIT_FAIL);
	}
	
	private void setMute(boolean mute) { setMute(mute, true); }
	
	/**
	 * isStateNeedUpdate false changes the audio stream and icon but leaves mState.isMuted, which
	 * PTT and onPause rely on to restore the user's choice later.
	 */
	private void setMute(boolean mute, boolean isStateNeedUpdate) {
		Log.d("LiveViewFragment", "setMute() - " + mute + ", sdkversion=" + Build.VERSION.SDK_INT + ", Audio " + mAM);
		Log.d("LiveViewFragment", "audioManager - " + getActivity().getSystemService(Context.AUDIO_SERVICE));
		if (mute) {
			// From API 23 the stream is muted with adjustStreamVolume and ADJUST_MUTE; older
			// versions use setStreamMute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			} else {
				mAM.setStreamMute(AudioManager.STREAM_MUSIC, true);
			}
			mBtnMute.setImageResource(R.drawable.speaker_mute);
			if (isStateNeedUpdate) mState.isMuted = true;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			} else {
				mAM.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
		
			mBtnMute.setImageResource(R.drawable.speaker_unmute);
			if (isStateNeedUpdate) mState.isMuted = false;
		}
	}
	
	private void showCamInfo() {
		// show zoom and rotor angle if the cam is online
		showPanSlider(false);
		
		// SUSPENDED shows a no-service message, ONLINE shows the spinner until playback has
		// loaded, and any other state shows the offline image with an offline or off message.
		int state = mController.getState();
		Log.d(TAG,
			  "showCamInfo: state=" + state + ", isPlaybackLoaded="
					  + mController.isPlaybackLoaded());
		if (state == CamStatus.SUSPENDED) {
			mPgbLoad.setVisibility(View.INVISIBLE);
			mCamOfflineImage.setVisibility(View.VISIBLE);

			// show the sales hotline number if there is one
			if (mController.getSalesHotline().isEmpty()) {
				mCamOfflineLabel.setText(getString(R.string.err_setup_monitor_no_services));
			}
			else {
				mCamOfflineLabel.setText(String.format(getResources()
						.getString(R.string.msg_live_no_service), mController.getSalesHotline()));
			}
		} else if (state == CamStatus.ONLINE) {
			// Hides the spinner if playback already loaded, for example when the view is rebuilt
			// after a rotation.
			if (mController.isPlaybackLoaded()) {
				mPgbLoad.setVisibility(View.INVISIBLE);
			} else {
				mPgbLoad.setVisibility(View.VISIBLE);
			}
			mCamOfflineImage.setVisibility(View.INVISIBLE);
		} else {
			mPgbLoad.setVisibility(View.INVISIBLE);
			mCamOfflineImage.setVisibility(View.VISIBLE);

			// Only OFFLINE gets the offline text; every other non-online, non-suspended state gets
			// the "off" text.
			if (state == CamStatus.OFFLINE) {
				mCamOfflineLabel
						.setText(getResources().getString(
								R.string.msg_live_offline));
			} else {
				mCamOfflineLabel
						.setText(getResources().getString(R.string.msg_live_off));
			}
		}
		
		// Uses the camera's zone ID when one is given, so the clock shows camera time;
		// TimeZone.getTimeZone gives GMT for an ID it does not recognise.
		if (mController.getTimezone() != null) {
			mDateFormat.setTimeZone(SimpleTimeZone.getTimeZone(mController.getTimezone()));
		} else {
			mDateFormat.setTimeZone(TimeZone.getDefault());
		}
		
		// set initial time
		mLiveLabel.setText(mDateFormat.format(System.currentTimeMillis()));

		// show SSID & subcription name & cam name
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mCamNameLabel.setText(mController.getName());
			mSubscriptionLabel.setText(mController.getSubscription(getResources()));
			mSsidLabel.setText(mController.getSsid(getActivity().getResources()));
			mWifiStrengthImageView.setImageDrawable(mController.getSignal(getResources()));
		}
		
		// Same rule as in onCreateView, applied again here because the state can change once cam
		// info has loaded.
		if (mController.getState() != CamStatus.ONLINE) {
			mPanCenterButton.setEnabled(false);
			mPanHomeButton.setEnabled(false);
		}
		
		// Marks the stored home angle on the slider so the home animation and the user share a
		// reference point.
		mPanSlider.setHome(mController.getHomeAngle());
	}
	
	private void hideSetHome() {
		// Undoes the disable done when the set-home button appeared, so every path that hides the
		// button frees the slider.
		mPanSlider.setEnabled(true);
		mPanSetHomeLayout.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Creates a new recorder each time, releasing the one before; it is called from onResume once
	 * the controller is ready and after cam info arrives.
	 */
	private void startLoading() {
		Log.d(TAG, "startLoading()");
		if (mRecorder != null) {
			mRecorder.release();
		}
		// The recorder is built from the current controller's cam, so after a controller swap it
		// must be rebuilt, as onCamInfoReceived does.
		mRecorder = new PttRecorder(mContext, mController.getCam(), mState);
		mRecorder.addListener(this);
	}
	
	@Override
	public void onStreamingFailed(final String message, final int code, final String detail) {
		Log.d(TAG, "onStreamingFailed: message=" + message + ", code=" + code);
		// A public start timeout gets a plain OK dialog with no retry; every other code gets the
		// retry dialog with its detail.
		if (code == MessageUtil.ERR_LIVE_PUBLIC_START_TIMEOUT) {
			showOkDialog(MessageUtil.ERR_LIVE_PUBLIC_START_TIMEOUT);
		} else
			showRetryDialog(code, message, detail);
	}
	
	@Override
	public void onDiffNetworkStreamingFailed() {
		Log.d(TAG, "onDiffNetworkStreamingFailed");
		// This failure also gets an OK-only dialog, using the public start failure message.
		showOkDialog(MessageUtil.ERR_LIVE_PUBLIC_START_FAIL);
	}

	@Override
	public void onPlaybackStarted() {
		Log.d(TAG, "onPlaybackStarted - IN");
		mPgbLoad.setVisibility(View.INVISIBLE);
	}
    
	@Override
	public void onPlaybackError(String message, int code, String detail) {
		Log.d(TAG, "onPlaybackError: message=" + message + ", code=" + code);
		// Shows the controller's message text directly as the dialog body.
		MessageUtil.showErrorDialog(this.getActivity(), null, message);
	}
	
    @Override
    public void onKeepAliveReceived(String ssid, int signal) {
    	Log.d(TAG, "onKeepAliveReceived: ssid=" + ssid + ", signal=" + signal);
        // The Wi-Fi labels are only updated in portrait; a null SSID shows the not-available text.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (ssid != null) {
                mSsidLabel.setText(ssid);
            } else {
                mSsidLabel.setText(getString(R.string.lbl_common_not_available));
            }
            mWifiStrengthImageView.setImageDrawable(Cam.getWifiSignalIcon(getResources(), signal));
        }
    }
	
	@Override
	public void onRotorAngleReceived(int angle) {
		Log.d(TAG, "onRotorAngleReceived: angle=" + angle);
		
		// The angle is applied before showing, so the slider never appears at a stale position.
		mPanSlider.setDegree(angle);
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			showPanSlider();
		}else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			showPanSlider();
			showAllIcon();
		}
	}
	
	@Override
	public void onHomeAngleUpdated(int angle) {
		Log.d(TAG, "onHomeAngleUpdated: angle=" + angle);
		// invalidate redraws the slider so the new home marker shows at once.
		mPanSlider.setHome(angle);
		mPanSlider.invalidate();
	}

	@Override
	public void onCamInfoReceived(String camId, String info, boolean isLocal) {
		Log.d(TAG, "onCamInfoReceived: camId=" + camId + ", isLocal=" + isLocal);
		// The new controller replaces the old one before startLoading, so the recorder is built
		// for the newly reported camera.
		mController = recreateController(info, isLocal);
		startLoading();
	}

	@Override
	public void onCamPanned() {
		// Nothing to update here, because the slider is already moved by the animations, drags and
		// rotor angle reports.
		Log.d(TAG, "onCamPanned()");
	}
}
