// Stand-in for ExoPlayer 1.x's ExoPlayer interface (factory, listener, states, controls), with the members this app calls.
package com.google.android.exoplayer;

/**
 * A player that reads its sample sources on a background thread and reports its state to its
 * listeners on the thread that created it.
 */
public interface ExoPlayer {

	/** No source is prepared. */
	int STATE_IDLE = 1;
	/** The sources are being prepared (e.g. a playlist is loading). */
	int STATE_PREPARING = 2;
	/** Waiting for data. */
	int STATE_BUFFERING = 3;
	/** Data has arrived; the position advances while playWhenReady is set. */
	int STATE_READY = 4;
	/** The sources are exhausted and the position has reached the duration. */
	int STATE_ENDED = 5;

	/** Duration of a source whose length is not known (e.g. a live stream). */
	long UNKNOWN_TIME = -1;

	final class Factory {

		private Factory() {}

		public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
			return new ExoPlayerImpl();
		}
	}

	/** A renderer or other part that accepts messages sent through the player. */
	interface ExoPlayerComponent {
		void handleMessage(int messageType, Object message) throws ExoPlaybackException;
	}

	interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayWhenReadyCommitted();

		void onPlayerError(ExoPlaybackException error);
	}

	void addListener(Listener listener);

	void prepare(TrackRenderer... renderers);

	void sendMessage(ExoPlayerComponent target, int messageType, Object message);

	void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

	void setPlayWhenReady(boolean playWhenReady);

	boolean getPlayWhenReady();

	void seekTo(long positionMs);

	void stop();

	void release();

	long getDuration();

	long getCurrentPosition();
}
