package com.altara.FusionHome.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.VideoState;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.udp.TsChunkSource;
import com.google.android.exoplayer.udp.UdpSampleSource;
import com.google.android.exoplayer.upstream.BufferPool;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UdpDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Collections;

public class VideoPlayer implements TextureView.SurfaceTextureListener, ExoPlayer.Listener {

	public static final String TAG = "VideoPlayer";
	
	public static final String ARG_VIDEO_URL                = "video_url";
	public static final String ARG_VIDEO_TYPE               = "video_type";
	public static final String ARG_VIDEO_FILENAME           = "video_filename";
	public static final String ARG_VIDEO_TRIGGER            = "video_trigger";
	public static final String ARG_VIDEO_TIME               = "video_time";
	public static final String ARG_VIDEO_TIMEZONE           = "video_timezone";
	public static final String ARG_VIDEO_DURATION           = "video_duration";
	public static final String ARG_VIDEO_CAM_ID             = "video_cam_id";
	public static final String ARG_VIDEO_CAM_NAME           = "video_cam_name";
	public static final String ARG_VIDEO_CAM_WIDTH          = "video_cam_width";
	public static final String ARG_VIDEO_CAM_HEIGHT         = "video_cam_height";
	public static final String ARG_VIDEO_CAM_LOCAL          = "video_cam_local";
	public static final String ARG_VIDEO_CAM_AREA           = "video_cam_area";
	public static final String ARG_VIDEO_CAM_PAN_HOME       = "video_cam_protocol_pan_home";
	public static final String ARG_VIDEO_CAM_PROTOCOL_VERSION = "video_cam_protocol_version";
	public static final String ARG_VIDEO_CAM_PRIVACY        = "video_cam_privacy";
	public static final String ARG_VIDEO_CAM_IP             = "video_cam_ip";
	public static final String ARG_VIDEO_CAM_XMPP           = "video_cam_xmpp";
	public static final String ARG_VIDEO_CAM_TIMEZONE       = "video_cam_timezone";
	public static final String ARG_VIDEO_CAM_HTTPSPORT      = "video_cam_https_port";
	public static final String ARG_VIDEO_CAM_HTTPPORT       = "video_cam_http_port";
	public static final String ARG_VIDEO_CAM_PASSWORD       = "video_cam_password";

	/**
	 * Size of the buffer that readDataSource allocates and asks mDataSource to fill in one read.
	 */
	public static final int TEST_PACKET_SIZE = 1316;

	/** Playing a live stream? */
	public static final String VIDEO_TYPE_LIVE = "live";
	/** Playing a recorded video stream? */
	public static final String VIDEO_TYPE_REC = "rec";

	/**
	 * Multiplied together as the UDP sample source's buffer size: 200 × 65,536 = 13,107,200 bytes.
	 */
	private static final int VIDEO_BUFFER_SEGMENTS = 200;
	private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

	private ZoomVideoView         mVideoView;
	private SurfaceTexture       mSurfaceTexture;
	private Surface mSurface;

	private ExoPlayer            mPlayer = null;
	/**
	 * Last values seen by onPlayerStateChanged, recorded on every callback, including states that
	 * are not forwarded to the listener.
	 */
	private boolean 			 mLastPlayWhenReady = false;
	private int 				 mLastPlaybackState = 0;

	/**
	 * Kept so the later MSG_SET_SURFACE messages from onSurfaceTextureAvailable and
	 * removeSurfaceTexture reach the renderer that startPlayback created.
	 */
	private MediaCodecVideoTrackRenderer videoRenderer;
	private DataSource           mDataSource;
	/**
	 * Read only by getDuration when there is no ExoPlayer; the no-argument constructor leaves it
	 * null.
	 */
	private VideoState          mState;  
	private Listener mListener = null;

	public VideoPlayer() {}

	public VideoPlayer(VideoState state)
	{
		mState = state;
	}
	
	/**
	 * Used to notify the host of video end-of-stream and errors.
	 */
	public interface Listener {
		public void onError(Exception e);

		public void onStateChanged(boolean playWhenReady, int playbackState);
	}
	
	/**
	 * Replaces any earlier listener rather than adding to it; passing null turns notifications
	 * off.
	 */
	public void addListener(Listener oListener) {
		mListener = oListener;
		Log.d(TAG, "addListener: listener=" + oListener);
	}
	
	/**
	 * Attaches the view that renders the video.
	 */
	public void setVideoView(ZoomVideoView videoView) {
		Log.d(TAG, "setVideoView: view=" + videoView);
		// If a SurfaceTexture is already held, it is moved onto the new view so the renderer's
		// Surface stays valid.
		mVideoView = videoView;
		mVideoView.requestFocus();
		// restore the old surfaceTexture
		if (mSurfaceTexture != null) {
			Log.d(TAG, "setVideoView: set old SurfaceTexture=" + mSurfaceTexture);
			mVideoView.setSurfaceTexture(mSurfaceTexture);
		} else {
			// The listener is registered only at the end of this method, so an already-available
			// texture gets no callback; the callback is invoked here directly to build the
			// Surface.
			if (mVideoView.isAvailable()) {
				Log.d(TAG, "setVideoView: SurfaceTexture is already available (e.g. notification)");
				onSurfaceTextureAvailable(mVideoView.getSurfaceTexture(), mVideoView.getWidth(), mVideoView.getHeight());
			}
		}
		mVideoView.setSurfaceTextureListener(this);
	}
	
	/**
	 * Creates a UdpDataSource with its own socket.
	 * 
	 * @return the local port of the socket, or -1
	 */
	public int startUdpDataSource() {
		mDataSource = new UdpDataSource();
		return mDataSource != null ? ((UdpDataSource)mDataSource).getLocalPort() : -1;
	}

	/**
	 * Creates a UdpDataSource on the given socket.
	 * 
	 * @param oDatagramSocket pre-bound socket
	 * @return the local port of the socket, or -1
	 */
	public int startUdpDataSource(DatagramSocket oDatagramSocket, boolean fReuseLocalPort) {
		// Same as the no-argument form, but binds to the caller's socket and passes
		// fReuseLocalPort through unchanged.
		mDataSource = new UdpDataSource(oDatagramSocket, fReuseLocalPort);
		return mDataSource != null ? ((UdpDataSource)mDataSource).getLocalPort() : -1;
	}

	/**
	 * Start a new playback.
	 */
	public void startPlayback(String url) {
		// The null Context reaches SettingsManager.getInstance, and only on the HLS branch.
		startPlayback(null, url);
	}

	public void startPlayback(Context oContext, String url) {
		Log.d(TAG, "startPlayback: url=" + url);

		final String userAgent = "FusionHome-Android-Hls";

		if (url.startsWith("udp://") || url.contains(".m3u8")) {
			// A renderer count of 2 matches the video and audio renderers given to prepare; the
			// zeros are the minimum buffer and rebuffer durations in milliseconds.
			mPlayer = ExoPlayer.Factory.newInstance(2, 0, 0);
			mPlayer.addListener(this);
			Log.d(TAG, "startPlayback: mPlayer=" + mPlayer);
			SampleSource oSampleSource;
			if (url.startsWith("udp://")) {
				Log.d(TAG, "startPlayback: set up UdpSampleSource");

				// 13,160 bytes is ten times TEST_PACKET_SIZE.
				LoadControl loadControl = new DefaultLoadControl(new BufferPool(13160));
				TsChunkSource      chunkSource = new TsChunkSource(mDataSource);
				UdpSampleSource udp_source = new UdpSampleSource(chunkSource, loadControl, BUFFER_SEGMENT_SIZE * VIDEO_BUFFER_SEGMENTS, 2);
				
				oSampleSource = udp_source;
			} else {
				Log.d(TAG, "startPlayback: set up HlsSampleSource");
				// Null when no login server is configured, in which case UriDataSource gets no
				// credential.
				String credential = getCredential(oContext);
				Variant variant = new Variant(0, url, 0, null, -1, -1);
				// Wraps the single URL as the only variant of a master playlist built here, so
				// HlsChunkSource is given url directly instead of fetching a master playlist.
				HlsMasterPlaylist oMasterPlaylist = new HlsMasterPlaylist(Uri.parse(""), Collections.singletonList(variant));
				DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

				DataSource uriDataSource = new UriDataSource(userAgent, bandwidthMeter, credential);
				HlsChunkSource oChunkSource = new HlsChunkSource(uriDataSource, url, oMasterPlaylist, bandwidthMeter, null, 1);
				HlsSampleSource hlsSampleSource = new HlsSampleSource(oChunkSource, true, 3);

				oSampleSource = hlsSampleSource;
			}

			// Video and audio renderers share oSampleSource, which supplies both tracks.
			videoRenderer = new MediaCodecVideoTrackRenderer(oSampleSource,
					MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(oSampleSource);

			mPlayer.prepare(videoRenderer, audioRenderer);
			// When no Surface exists yet, playWhenReady stays false; onSurfaceTextureAvailable
			// later sends the Surface and starts playback.
			if (mSurface != null) {
				Log.d(TAG, "startPlayback: set surface to player, mPlayer=" + mPlayer + ", mSurface=" + mSurface);
				mPlayer.sendMessage(videoRenderer,
						MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
						mSurface);
				
				mPlayer.setPlayWhenReady(true);
			}
		} else {
			// Requires setVideoView to have been called first.
			mVideoView.setVideoURI(Uri.parse(url));
			mVideoView.start();
		}
	}
	
	/**
	 * Jumps back 30 seconds in the current playback.
	 */
	public void skip() {
		if (mPlayer != null) {
			// For example, at 45,000 ms this seeks to 15,000; at 10,000 ms the result of -20,000
			// is clamped to 0.
			long position = mPlayer.getCurrentPosition() - 30000L;
			position = (position >= 0) ? position : 0;
			mPlayer.seekTo(position);
		} else {
			long position = mVideoView.getCurrentPosition() - 30000L;
			position = (position >= 0) ? position : 0;
			mVideoView.seekTo((int)position);
		}
	}
	
	/**
	 * Seek to the given position of the timeline.
	 */
	public void seek(int iPosMillis) {
		if (mPlayer != null) {
			mPlayer.seekTo(iPosMillis);
		} else {
			mVideoView.seekTo(iPosMillis);
		}
	}
	
	/**
	 * Resume the video should be playing now.
	 */
	public boolean resume() {
		boolean fIsRunning = false;
		if (mPlayer != null) {
			Log.d(TAG, "resume: playWhenReady=" + mPlayer.getPlayWhenReady());
			// Acts only on ExoPlayer; with view playback it does nothing and returns false.
			mPlayer.setPlayWhenReady(true);
			fIsRunning = true;
		} 
		return fIsRunning;
	}
	
	/**
	 * Pauses the ongoing playback or resume the paused playback.
	 * @return true if the playback was paused
	 */
	public boolean pause() {
		// Toggles the state: returns true when it paused playback and false when it started it.
		boolean fWasRunning = true;
		if (mPlayer != null) {
			if (mPlayer.getPlayWhenReady()) {
				mPlayer.setPlayWhenReady(false);
			} else {
				mPlayer.setPlayWhenReady(true);
				fWasRunning = false;
			}
		} else {
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			} else {
				mVideoView.start();
				fWasRunning = false;
			}
		}
		return fWasRunning;
	}
	
	/**
	 * Stops the ongoing playback.
	 * @return true if there was a player to stop
	 */
	public boolean stop() {
		boolean fWasRunning = false;
		if (mPlayer != null) {
			// The player is stopped but not released, so mPlayer stays non-null. stopPlayback()
			// releases it and nulls it.
			mPlayer.stop();
			fWasRunning = true;
		}
		return fWasRunning;
	}

	/**
	 * Requires a data source from startUdpDataSource; each call performs exactly one read.
	 */
	public byte[] readDataSource() {
		// A full TEST_PACKET_SIZE array is returned even when the read delivers fewer bytes; a
		// failed read returns null.
		byte[] aPacketBuffer = new byte[TEST_PACKET_SIZE];
		try {
			mDataSource.read(aPacketBuffer, 0, TEST_PACKET_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return aPacketBuffer; 
	}

	/**
	 * Get the total duration of the stream.
	 * @return the duration of the stream in milliseconds
	 */
	public long getDuration() {
		long duration = 0;
		if (mPlayer != null) {
			duration = mPlayer.getDuration();
		} else {
			// The stored duration is scaled from seconds to milliseconds, so 90 becomes 90,000;
			// this needs the VideoState constructor.
			duration = mState.video.getDuration() * 1000;
		}
		return duration;
	}
	
	/**
	 * Return an estimate of the playback position.
	 * @return the playback position in milliseconds of the stream
	 */
	public long getPosition() {
		long position = 0;
		if (mPlayer != null) {
			position = mPlayer.getCurrentPosition();
		} else {
			position = mVideoView.getCurrentPosition();
		}
		return position;
	}

	/**
	 * Return if the video is currently running.
	 * @return true, when there is a running playback, false otherwise
	 */
	public boolean isPlaying() {
		boolean fIsRunning = false;
		if (mPlayer != null) {
			// Reports the play-when-ready flag, so it is also true while the player is buffering.
			fIsRunning = mPlayer.getPlayWhenReady();
		} else {
			fIsRunning = mVideoView.isPlaying();
		}
		return fIsRunning;
	}

	/**
	 * To be called when the controlling activity resumes.
	 */
	public void onResume() {
		Log.d(TAG, "onResume() - IN");
		if (mPlayer != null) {
			// Starts playback regardless of whether the user had paused before the activity
			// paused.
			mPlayer.setPlayWhenReady(true);
		} else {
			mVideoView.start();
		}
	}

	/**
	 * To be called when the controlling activity pauses.
	 */
	public void onPause() {
		Log.d(TAG, "onPause() - IN");
		if (mPlayer != null) {
			mPlayer.setPlayWhenReady(false);
		} else {
			mVideoView.pause();
		}
	}

	/**
	 * To be called when the controlling activity is destroyed.
	 */
	public void onDestroy() {
		// Only logs; releasing resources is left to stopPlayback, stopDataSource and
		// removeSurfaceTexture.
		Log.d(TAG, "onDestroy()");
	}

	public void removeSurfaceTexture() {
		if (mVideoView != null) {
			mVideoView.setSurfaceTextureListener(null);
		}
		SurfaceTexture surfaceTexture = mSurfaceTexture;
		Surface surface = mSurface;
		mSurfaceTexture = null;
		mSurface = null;
		if (mPlayer != null) {
			// mSurface is already null here, so this detaches the renderer; the blocking send
			// waits until the player applies it, before the old Surface is released below.
			mPlayer.blockingSendMessage(videoRenderer,
			    	MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
			    	mSurface);
		}
		// onSurfaceTextureDestroyed returns false, so the texture and its surface are this
		// class's to release.
		if (surface != null) {
			surface.release();
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
	}

	/**
	 * Leaves mDataSource and the surface alone; stopDataSource and removeSurfaceTexture handle
	 * those.
	 */
	public void stopPlayback() {
	    if (mPlayer != null) {
		    Log.d(TAG, "stopPlayback: release mPlayer=" + mPlayer);
	    	// Once mPlayer is null, every control method falls back to mVideoView.
	    	mPlayer.release();
	    	mPlayer = null;
	    }
    }

	public void stopDataSource() {
		// Only UDP sources are closed; a failure is printed and swallowed, and mDataSource keeps
		// its reference.
		if (mDataSource instanceof UdpDataSource) {
			Log.d(TAG, "stopDataSource: close udp mDataSource=" + mDataSource);
			UdpDataSource s = (UdpDataSource)mDataSource;
			try {
				s.closeSocket();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the HTTP server's cookie only when a login server is set, otherwise null.
	 */
	private String getCredential(Context oContext) {
        String credential = null;
		SettingsManager settingsManager = SettingsManager.getInstance(oContext);
        if (settingsManager != null) {
        	if (settingsManager.getLoginServer() != null) {
        		credential = settingsManager.getHttpServer().getCookie();
        	}
        }
		return credential;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
			int width, int height) {
		Log.d(TAG, "onSurfaceTextureAvailable: width=" + width + ", height="
				+ height + ", surfaceTexture=" + surfaceTexture);
		// check if new surfaceTexture has been created or not
		if (surfaceTexture != mSurfaceTexture) {
			mSurfaceTexture = surfaceTexture;
			Log.d(TAG,
					"onSurfaceTextureAvailable: new SurfaceTexture is attached to VideoView");
			// The old Surface is released before being replaced, so each texture has one Surface;
			// when the same texture returns, the existing Surface is reused.
			if (mSurface != null) {
				mSurface.release();
			}
			mSurface = new Surface(surfaceTexture);
		}
		// Completes the start that startPlayback deferred when no Surface was ready, and also
		// restarts playback after a view is reattached.
		if (mPlayer != null) {
			Log.d(TAG,
					"onSurfaceTextureAvailable: set surface to player, mPlayer="
							+ mPlayer + ", mSurface=" + mSurface);
			mPlayer.sendMessage(videoRenderer,
			    	MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
			    	mSurface);
			
			mPlayer.setPlayWhenReady(true);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		Log.d(TAG, "onSurfaceTextureDestroyed: surfaceTexture=" + surfaceTexture);
		// Returning false keeps TextureView from releasing the texture, so setVideoView can
		// reattach it to another view.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
			int width, int height) {
		Log.d(TAG, "onSurfaceTextureSizeChanged: width=" + width + ", height=" + height);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {
		Log.e(TAG, "onPlayerError");
		e.printStackTrace();
		
		if (null != mListener) {
			mListener.onError(e);
		}
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		boolean fNotify = false;
		// Only READY and ENDED reach the listener; READY occurs at the start of playback and after
		// a seek, while other states such as buffering are only recorded.
		if (playbackState == ExoPlayer.STATE_READY) {
			Log.d(TAG, "onPlayerStateChanged: start of playback OR seek, playWhenReady=" + playWhenReady + ", playbackState=" + playbackState);
			fNotify = true;
		} else if (playbackState == ExoPlayer.STATE_ENDED) {
			Log.d(TAG, "onPlayerStateChanged: end of playback, playWhenReady=" + playWhenReady + ", playbackState=" + playbackState);
			fNotify = true;
		}
		mLastPlayWhenReady = playWhenReady;
		mLastPlaybackState = playbackState;
		if (fNotify && null != mListener) {
			mListener.onStateChanged(playWhenReady, playbackState);
		}
	}

	@Override
	public void onPlayWhenReadyCommitted() {
		Log.d(TAG, "onPlayWhenReadyCommitted: playWhenReady=" + mPlayer.getPlayWhenReady());
	}
}
