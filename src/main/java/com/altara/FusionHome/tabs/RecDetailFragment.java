package com.altara.FusionHome.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.Notification;
import com.altara.FusionHome.entity.Recording;
import com.altara.FusionHome.entity.VideoState;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.VideoPlayer;
import com.altara.FusionHome.util.ZoomIndicator;
import com.altara.FusionHome.util.ZoomVideoView;
import com.google.android.exoplayer.ExoPlayer;

public class RecDetailFragment extends Fragment implements VideoPlayer.Listener {
  public static final String TAG = "RecDetailFragment";
  public static final String NOTIFICATION_PAYLOAD = "payload";


  private RelativeLayout mRootContainer;
  private LinearLayout mTitleBar;
  private ZoomVideoView mVideoView;
  private LinearLayout mToolBar;
  private ProgressBar pgbLoad;

  private ImageButton btnQuit;
  private ImageButton btnSkip;
  private ImageButton btnPause;
  private ImageButton btnReplay;
  private ImageButton btnMute;
  private Button btnLive;

  private TextView txtCur;
  private TextView txtDur;
  private TextView camLabel;
  private TextView dateLabel;
  private SeekBar seekBar;

  private ZoomIndicator mZoomIndicator;
  private AudioManager mAM;

  private String userAgent;

  private CountDownTimer mBarTimer;

  private boolean mStopPlayback = true;

  private VideoPlayer mVideoPlayer;
  private VideoState mState;
  private Listener mListener;

  private Notification mNotification;
  private GestureDetector gestureDetector;

  /**
   * Construct new instance of the fragment, set arguments into its bundle
   *
   * @param arguments notification params (time, cam_id etc.)
   *
   * @return new instance
   */
  public static RecDetailFragment newInstance(Bundle arguments) {
    // The bundle is expected to carry the video_* keys read in onCreate. A missing key yields null
    // for strings and 0 for numbers.
    Log.d(TAG, "newInstance() - arguments =" + arguments);

    RecDetailFragment fragment = new RecDetailFragment();
    fragment.setArguments(arguments);

    return fragment;
  }

  /**
   * Construct new instance of the fragment, put notification into its bundle
   *
   * @param notification notification params (time, cam_id etc.)
   *
   * @return new instance
   */
  public static RecDetailFragment newInstance(Notification notification) {
    // Only "notification" is stored, so the video_* fields read in onCreate come out null or 0.
    // This leaves the cam name null, and onResume then fetches the recording by cam id and
    // filename.
    Log.d(TAG, "newInstance() - notification (filename= " + notification.getFilename() + ")");

    RecDetailFragment fragment = new RecDetailFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("notification", notification);

    fragment.setArguments(bundle);
    return fragment;
  }

  public RecDetailFragment() {}

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.i(TAG, "onAttach()");

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      // The host activity must implement Listener; otherwise attaching fails with a
      // ClassCastException.
      mListener = (Listener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() +
          " Activity must implement RecDetailFragment.Listener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);

    // Obtain the default user agent string from a WebView
    WebView webView = new WebView(getActivity());
    userAgent = webView.getSettings().getUserAgentString();

    // The fragment instance survives configuration changes, so mState and mVideoPlayer outlive a
    // rotation. onPause relies on this when it leaves playback running while configurations
    // change.
    setRetainInstance(true);

    // init SettingsManager
    SettingsManager.getInstance(getActivity().getBaseContext());

    Bundle args = getArguments();

    // Retrieve notification
    if (args != null && args.containsKey("notification")) {
      mNotification = args.getParcelable("notification");

      if(mNotification.getType().equalsIgnoreCase("motion") ||
          mNotification.getType().equalsIgnoreCase("sound")) {

        Log.d(TAG, "onCreate() - motion/sound notification");
      }
    }

    // Setup video state with defaults, then fill in the video from the arguments
    mState = new VideoState("rec");
    mState.socketStarted = false;     // sock is closed
    mState.playerStarted = false;     // player isn't running
    mState.isPaused = false;
    mState.isMuted = false;
    mState.isLoaded = false;
    mState.isEnded = false;
    mState.video = new Recording();
    mState.video.setUrl(args.getString("video_url"));
    mState.video.setFilename(args.getString("video_filename"));
    mState.video.setTime(args.getLong("video_time"));
    mState.video.setDuration(args.getInt("video_duration"));
    mState.video.setTriggerType(args.getString("video_trigger"));
    mState.video.setTimezone(args.getString("video_timezone"));
    mState.video.setCamName(args.getString("video_cam_name"));
    mState.video.setCamId(args.getString("video_cam_id"));

    mVideoPlayer = new VideoPlayer(mState);
    mVideoPlayer.addListener(this);

    // Hide the bars after 5 seconds
    mBarTimer = new CountDownTimer(5000, 5000) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
      hideAllIcon();
      }
    };
  }

  /**
   * Called to create the content view for this Fragment
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView() - IN: savedInstanceState=" + savedInstanceState);

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_rec_detail,
      container, false);

    mRootContainer = (RelativeLayout) rootView.findViewById(R.id.rec_relative_layout);

    // Connect to all the UI elements
    mTitleBar = (LinearLayout) rootView.findViewById(R.id.rec_title_bar);
    camLabel = (TextView) rootView.findViewById(R.id.rec_cam_label);
    dateLabel = (TextView) rootView.findViewById(R.id.rec_date_label);

    mVideoView = (ZoomVideoView) rootView.findViewById(R.id.rec_video_view);
    btnQuit = (ImageButton) rootView.findViewById(R.id.rec_quit_button);
    pgbLoad = (ProgressBar) rootView.findViewById(R.id.rec_loading_progress);

    mToolBar = (LinearLayout) rootView.findViewById(R.id.rec_tool_bar);
    btnMute = (ImageButton) rootView.findViewById(R.id.rec_volume_button);
    btnSkip = (ImageButton) rootView.findViewById(R.id.rec_skip_button);
    btnPause = (ImageButton) rootView.findViewById(R.id.rec_pause_button);
    btnReplay = (ImageButton) rootView.findViewById(R.id.rec_replay_button);
    btnLive = (Button) rootView.findViewById(R.id.rec_live_button);

    if (getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE) {
      txtCur = (TextView) rootView.findViewById(R.id.rec_cur_pos);
      txtDur = (TextView) rootView.findViewById(R.id.rec_duration);
    }

    seekBar = (SeekBar) rootView.findViewById(R.id.rec_seek_bar);

    // update the data bar with data needed for the first rendering
    if(mNotification == null || mState.video.getCamName() != null) {
      showRecordingInfo();
    }

    // set the video view into player
    mVideoPlayer.setVideoView(mVideoView);

    // Gesture detection for the data bar - first detector, then the listener
    gestureDetector = new GestureDetector(getActivity().getBaseContext(), new GestureListener());

    // attach manual "skip" button
    btnSkip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mVideoPlayer.skip();
        btnReplay.setVisibility(View.INVISIBLE);
        mState.isEnded = false;
        pgbLoad.setVisibility(View.VISIBLE);
        mState.isLoaded = false;
        // Each user action restarts the 5 second countdown before the bars hide.
        mBarTimer.start();
      }
    });

    // Gesture detection for the data bar - first detector, then the listener
    gestureDetector = new GestureDetector(getActivity().getBaseContext(), new GestureListener());

    // Create and add listeners to the seek bar
    seekBar.setEnabled(true);
    // A max of 0 marks the duration as still unknown. onEverySecond sets the real max once the
    // player reports a duration above 0, and seeks are ignored until then.
    seekBar.setMax(0);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The per-tick setProgress in onEverySecond also triggers this callback with fromUser
        // false. Only drags by the user may seek, or the updater would seek on every tick.
        if (fromUser) {
          Log.i(TAG, "seekBar onProgressChanged: progress=" + progress);

          // Seek only if we have something to play
          if (seekBar.getMax() > 0) {
            mVideoPlayer.seek(progress);
            btnReplay.setVisibility(View.INVISIBLE);
            mState.isEnded = false;
            pgbLoad.setVisibility(View.VISIBLE);
            mState.isLoaded = false;
            mBarTimer.start();
          }
        }
      }
    });

    // Pause button is the toggle. So we need to check the current state,
    // decide which action to take (pause v.s. resume) and switch the
    // button icon.
    btnPause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "onClick ");

        // pause() toggles playback and returns the new paused state. The icon shows the action the
        // next tap will perform.
        boolean isPaused = mVideoPlayer.pause();
        if (isPaused) {
          btnPause.setImageResource(R.drawable.play);
          mState.isPaused = true;
        } else {
          btnPause.setImageResource(R.drawable.pause);
          mState.isPaused = false;

          // Turn on the seek bar updater
          seekBar.postDelayed(onEverySecond, 500);
        }
      }
    });


    // mute / unmute handling
    // get the AudioManager service
    mAM = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

    // The button has just one semantic: click to toggle the state.
    btnMute.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setMute(!mState.isMuted);
      }
    });

    btnLive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mListener != null) {
          if(mNotification != null) {
            mListener.onBtnLiveClicked(mNotification.getCamId());
          } else {
            mListener.onBtnLiveClicked(mState.video.getCamId());
          }
        }
      }
    });

    btnQuit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.i(TAG, "btnQuit onClick");
        getActivity().onBackPressed();
      }
    });

    btnReplay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d(TAG, "btnReplay onClick");

        // Replay rewinds to 0 and resumes, and the spinner shows until the player reports READY.
        mVideoPlayer.seek(0);
        mVideoPlayer.resume();
        btnReplay.setVisibility(View.INVISIBLE);
        mState.isEnded = false;
        pgbLoad.setVisibility(View.VISIBLE);
        mState.isLoaded = false;
        mBarTimer.start();
      }
    });

    // Attach zoom and pinch listener

    rootView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The bar timer is held off while a finger is down and restarted on lift. The zoom
        // handler's return value decides whether the touch is consumed.
        int action = MotionEventCompat.getActionMasked(event);

        gestureDetector.onTouchEvent(event);

        if (action == MotionEvent.ACTION_DOWN)
          mBarTimer.cancel();

        if (action == MotionEvent.ACTION_UP)
          mBarTimer.start();

        return (mVideoView.handleZoomEvent(event));
      }
    });

    // Turn on the seek bar updater
    if (seekBar != null) {
      seekBar.post(onEverySecond);
    }

    Log.d(TAG, "onCreateView() - OUT");
    return rootView;
  }


  // Recording info broadcast listener
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      String action = intent.getAction();
      String status = intent.getStringExtra("status");
      boolean isSuccess = (status.equals("success"));
      int code = intent.getIntExtra("code", -1);

      Log.i(TAG, "onReceive() - " + action + ", status: " + status + ", code= ");

      if (action.equals("action.HTTP.GET_REC_INFO")) {
        if (isSuccess) {
          // response contains the recording metadata
          // get the object from the intent and use it to populate view
          // state object
          mState.video = (Recording) intent.getSerializableExtra("recording");

          showRecordingInfo();
          // playerStarted keeps the receiver and onResume from starting the same playback twice.
          // onPause clears it only when the player is stopped.
          if (!mState.playerStarted &
              (mState.video.getUrl() != null)) {
            mVideoPlayer.startPlayback(getActivity().getBaseContext(), mState.video.getUrl());
            mState.playerStarted = true;
          }
          showAllIcon();
        } else {
          MessageUtil.showErrorDialog(getActivity(),
              getString(R.string.title_event_playback_err),
              MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_EVENT_GET_EVENT_INFO));
        }
      }
    }
  };

  @Override
  public void onResume() {

    super.onResume();
    Log.i(TAG, "onResume()");

    Log.d(TAG, "mVideoViewXY: " + mVideoView.getX() + " " +
        mVideoView.getY());

    // register broadcast listener
    IntentFilter relayIntentFilter = new IntentFilter("com.altara.FusionHome.xmpp.action.XMPP.RELAY_STARTED");
    relayIntentFilter.addAction("action.HTTP.GET_REC_INFO");
    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(mBroadcastReceiver, relayIntentFilter);

    // handle receiving notification argument into fragment
    if (mNotification != null && mState.video.getCamName() == null) {

      Log.d(TAG, "onResume: getRecording()");

      // retrieve rec metadata (need url to start playing)
      HttpManager.getInstance(getContext().getApplicationContext())
          .getRecording(mNotification.getCamId(), mNotification.getFilename());

    } else {

      Log.d(TAG, "onResume: startPlayPack");

      // Start playback if it isn't running and there is a URL
      if (!mState.playerStarted &
          (mState.video.getUrl() != null)) {
        mVideoPlayer.startPlayback(getActivity().getBaseContext(), mState.video.getUrl());
        mState.playerStarted = true;
      }
      showAllIcon();
    }

    // handle pause setup
    if (mState.isPaused) {
      btnPause.setImageResource(R.drawable.play);
    } else {
      btnPause.setImageResource(R.drawable.pause);

      mVideoPlayer.onResume();
    }

    // handle mute setup
    setMute(mState.isMuted);

    if (mState.isLoaded) {
      pgbLoad.setVisibility(View.INVISIBLE);
    } else {
      pgbLoad.setVisibility(View.VISIBLE);
    }

    if (mState.isEnded) {
      btnReplay.setVisibility(View.VISIBLE);
    } else {
      btnReplay.setVisibility(View.INVISIBLE);
    }
  }


  @Override
  public void onPause() {
    super.onPause();

    Log.i(TAG, "onPause() - IN");

    // Un-mute the device when leaving if the music stream is silent
    if (mAM.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
      setMute(false, false);
    }

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

    /*
     * If the activity is being paused because it is changing configurations (e.g.,
     * has been rotated), we don't want to stop the playback.
     * Only when the activity is finishing the playback is stopped.
     */
    if (getActivity().isChangingConfigurations()) {
      mStopPlayback = false;
    }
    else if (getActivity().isFinishing()) {
      mStopPlayback = true;
    }
    else {
      // Paused, but not finishing - don't stop the playback
      mStopPlayback = false;
    }

    mVideoPlayer.onPause();

    if (mStopPlayback) {
      // Clearing playerStarted lets the next onResume start playback again from the stored URL.
      mState.playerStarted = false;
      mVideoPlayer.stopPlayback();
    }

    Log.d(TAG, "onPause() - OUT");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    Log.d(TAG, "onDestroyView()");
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy() - IN");

    mVideoPlayer.stopPlayback();

    Log.d(TAG, "onDestroy() - OUT");
  }

  /**
   * The timer is cancelled first so that a restart always gives a full 5 seconds. Once the clip
   * has ended, the bars stay up and Replay is shown.
   */
  private void showAllIcon() {
    mBarTimer.cancel();

    mTitleBar.setVisibility(View.VISIBLE);
    mToolBar .setVisibility(View.VISIBLE);
    btnQuit  .setVisibility(View.VISIBLE);
    if (!mState.isEnded) {
      mBarTimer.start();
    } else {
      btnReplay.setVisibility(View.VISIBLE);
    }
  }

  private void hideAllIcon() {
    mTitleBar.setVisibility(View.GONE);
    mToolBar .setVisibility(View.INVISIBLE);
    btnQuit  .setVisibility(View.INVISIBLE);
    btnReplay.setVisibility(View.INVISIBLE);
    btnReplay.setVisibility(View.INVISIBLE);
  }

  // This runnable is first posted from onCreateView() and re-posts itself
  // every 500 ms while the video is playing.
  // It sets the progress of the seekbar and the indicator documenting
  // the current and overall play durations.
  private Runnable onEverySecond = new Runnable() {
    @Override
    public void run() {

      if (seekBar != null) {

        // If we already know the maximum, don't duplicate the work.
        if (seekBar.getMax() == 0) {
          long duration = mVideoPlayer.getDuration();
          if (duration > 0) {
            seekBar.setMax((int) duration);

            if (txtDur != null) {
              txtDur.setText(String.format("%d:%02d", duration / 60000, (duration / 1000) % 60));
            }
          } else {
            if (txtDur != null) {
              txtDur.setText("--:--");
            }
          }
        }

        long currentPos = mVideoPlayer.getPosition();
        boolean isPlaying = mVideoPlayer.isPlaying();

        seekBar.setProgress((int) currentPos);

        if (txtCur != null) {
          txtCur.setText(String.format("%d:%02d", currentPos / 60000, (currentPos / 1000) % 60)
          );
        }

        // Reposting stops once playback pauses or ends. The pause toggle re-posts it when
        // resuming, onCreateView posts it once per new view, and each READY report restarts it.
        if (isPlaying) {
          seekBar.postDelayed(onEverySecond, 500);
        }
      }
    }
  };

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    if (playbackState == ExoPlayer.STATE_ENDED) {
      Log.d(TAG, "onStateChanged: playbackState=END");
      mState.isEnded = true;
      showAllIcon();

    } else if (playbackState == ExoPlayer.STATE_READY) {
      Log.d(TAG, "onStateChanged: playbackState=READY");
      pgbLoad.setVisibility(View.INVISIBLE);
      mState.isLoaded = true;
      // (Re)start the seek bar updater, which stops while the player is not yet playing
      seekBar.removeCallbacks(onEverySecond);
      seekBar.post(onEverySecond);
    }
  }

  @Override
  public void onError(Exception e) {
    Log.d(TAG, "onError: " + "playWhenReady=" + mVideoPlayer.isPlaying() + ", position=" + mVideoPlayer.getPosition());

    MessageUtil.showErrorDialog(getActivity(), null, MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_EVENT_EXOPLAYER_ERROR));
  }

  private void setMute(boolean isMute) {
    setMute(isMute, true);
  }

  /**
   * When updateState is false, only the stream and the icon change, and the stored mute choice is
   * kept. From API 23 on, ADJUST_MUTE/ADJUST_UNMUTE are used; older levels use setStreamMute.
   */
  private void setMute(boolean isMute, boolean updateState) {
    Log.d(TAG, "setMute() - " + isMute + ", sdkversion=" + Build.VERSION.SDK_INT + ", Audio " + mAM);

    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    Log.d(TAG, "audioManager - " + audioManager);

    if (isMute) {
      if (Build.VERSION.SDK_INT >= 23) {
        mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
      } else {
        mAM.setStreamMute(AudioManager.STREAM_MUSIC, true);
      }

      btnMute.setImageResource(R.drawable.speaker_mute);
      if (updateState) {
        mState.isMuted = true;
      }

    } else {
      if (Build.VERSION.SDK_INT >= 23) {
        mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
      } else {
        mAM.setStreamMute(AudioManager.STREAM_MUSIC, false);
      }

      btnMute.setImageResource(R.drawable.speaker_unmute);
      if (updateState) {
        mState.isMuted = false;
      }
    }
  }

  /**
   * This is a standard GestureListener callback.
   * The goal is to trap the tap events and show/hide
   * the title and tool bars.
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true on ACTION_DOWN is what lets the detector go on to report onSingleTapUp.
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

      if (mTitleBar.getVisibility() == View.VISIBLE) {
        mBarTimer.cancel();
        hideAllIcon();
      } else {
        showAllIcon();
      }

      return super.onSingleTapUp(e);
    }
  }

  /**
   * Host callback for the Live button. The argument is a camera id, taken from the notification
   * when there is one, otherwise from the recording.
   */
  public static interface Listener {
    public abstract void onBtnLiveClicked(String camId);
  }
    /**
     * This needs the labels from onCreateView. It is called there and again when recording
     * metadata arrives.
     */
    public void showRecordingInfo() {
      camLabel.setText(mState.video.getCamName());
      dateLabel.setText(mState.video.getActualTimeString(getActivity().getApplicationContext()));
    }
  }
