// Stand-in for ExoPlayer 1.x's player implementation: a loading thread reads the sources and drives the state.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The position is a clock that runs while the state is READY and playWhenReady is set. The player
 * goes READY when a source delivers data, and ENDED once every source is exhausted and the clock
 * has reached the duration (at once when the duration is unknown). A source that never ends (a live
 * stream) never reaches ENDED. Listener calls are posted to the looper of the creating thread.
 */
final class ExoPlayerImpl implements ExoPlayer {

	private static final String TAG = "ExoPlayerImpl";

	/** How long the loading thread sleeps between checks of the clock once the sources are exhausted. */
	private static final long ENDED_CHECK_MS = 10;

	private final Handler eventHandler;
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
	private final Object lock = new Object();

	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	private volatile boolean released;
	private long positionMs;
	/** System.nanoTime() when the clock last started, or -1 while it stands. */
	private long clockStartNs = -1;
	private long durationMs = UNKNOWN_TIME;
	private long pendingSeekMs = -1;
	private LoadingThread loadingThread;

	ExoPlayerImpl() {
		Looper looper = Looper.myLooper();
		eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void prepare(TrackRenderer... renderers) {
		List<SampleSource> sources = new ArrayList<>();
		for (TrackRenderer renderer : renderers) {
			if (!sources.contains(renderer.getSource())) {
				sources.add(renderer.getSource());
			}
		}
		synchronized (lock) {
			cancelLoadingLocked();
			positionMs = 0;
			durationMs = UNKNOWN_TIME;
			pendingSeekMs = -1;
			loadingThread = new LoadingThread(sources);
			setStateLocked(STATE_PREPARING);
			loadingThread.start();
		}
	}

	@Override
	public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
		try {
			target.handleMessage(messageType, message);
		} catch (ExoPlaybackException e) {
			Log.e(TAG, "sendMessage: " + messageType, e);
			notifyError(e);
		}
	}

	@Override
	public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
		sendMessage(target, messageType, message);
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		synchronized (lock) {
			if (this.playWhenReady == playWhenReady) {
				return;
			}
			positionMs = getPositionLocked();
			this.playWhenReady = playWhenReady;
			restartClockLocked();
			notifyStateChangedLocked();
			lock.notifyAll();
		}
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				for (Listener listener : listeners) {
					listener.onPlayWhenReadyCommitted();
				}
			}
		});
	}

	@Override
	public boolean getPlayWhenReady() {
		synchronized (lock) {
			return playWhenReady;
		}
	}

	@Override
	public void seekTo(long positionMs) {
		synchronized (lock) {
			this.positionMs = positionMs;
			if (durationMs != UNKNOWN_TIME && this.positionMs > durationMs) {
				this.positionMs = durationMs;
			}
			restartClockLocked();
			if (loadingThread == null) {
				return;
			}
			pendingSeekMs = this.positionMs;
			if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
				setStateLocked(STATE_BUFFERING);
			}
			lock.notifyAll();
		}
	}

	@Override
	public void stop() {
		synchronized (lock) {
			cancelLoadingLocked();
			if (playbackState != STATE_IDLE) {
				setStateLocked(STATE_IDLE);
			}
		}
	}

	@Override
	public void release() {
		synchronized (lock) {
			cancelLoadingLocked();
			playbackState = STATE_IDLE;
			restartClockLocked();
			released = true;
		}
		eventHandler.removeCallbacksAndMessages(null);
		listeners.clear();
	}

	@Override
	public long getDuration() {
		synchronized (lock) {
			return durationMs;
		}
	}

	@Override
	public long getCurrentPosition() {
		synchronized (lock) {
			return getPositionLocked();
		}
	}

	private long getPositionLocked() {
		long position = positionMs;
		if (clockStartNs >= 0) {
			position += (System.nanoTime() - clockStartNs) / 1000000L;
		}
		if (durationMs != UNKNOWN_TIME && position > durationMs) {
			position = durationMs;
		}
		return position;
	}

	/** Call after positionMs has been brought up to date. */
	private void restartClockLocked() {
		clockStartNs = (playbackState == STATE_READY && playWhenReady) ? System.nanoTime() : -1;
	}

	private void setStateLocked(int state) {
		positionMs = getPositionLocked();
		playbackState = state;
		restartClockLocked();
		notifyStateChangedLocked();
	}

	private void cancelLoadingLocked() {
		if (loadingThread != null) {
			loadingThread.canceled = true;
			loadingThread = null;
			lock.notifyAll();
		}
	}

	private void notifyStateChangedLocked() {
		final boolean playWhenReady = this.playWhenReady;
		final int playbackState = this.playbackState;
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				for (Listener listener : listeners) {
					listener.onPlayerStateChanged(playWhenReady, playbackState);
				}
			}
		});
	}

	private void notifyError(final ExoPlaybackException error) {
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				for (Listener listener : listeners) {
					listener.onPlayerError(error);
				}
			}
		});
	}

	/**
	 * Prepares the sources, then loads from them until they are exhausted, applying seeks in
	 * between. A canceled thread changes no player state; it ends at its next check (a blocked read
	 * holds it until data arrives or its socket/connection is closed).
	 */
	private final class LoadingThread extends Thread {

		private final List<SampleSource> sources;
		volatile boolean canceled;

		LoadingThread(List<SampleSource> sources) {
			super("ExoPlayerImpl:Loader");
			this.sources = sources;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				long duration = UNKNOWN_TIME;
				for (SampleSource source : sources) {
					source.prepare();
					duration = Math.max(duration, source.getDurationMs());
				}
				synchronized (lock) {
					if (canceled) {
						return;
					}
					durationMs = duration;
					setStateLocked(STATE_BUFFERING);
				}
				boolean exhausted = false;
				while (true) {
					long seekMs;
					synchronized (lock) {
						if (canceled) {
							return;
						}
						seekMs = pendingSeekMs;
						pendingSeekMs = -1;
						if (exhausted && seekMs < 0) {
							if (playbackState != STATE_ENDED
									&& (durationMs == UNKNOWN_TIME || getPositionLocked() >= durationMs)) {
								setStateLocked(STATE_ENDED);
							}
							lock.wait(ENDED_CHECK_MS);
							continue;
						}
					}
					if (seekMs >= 0) {
						for (SampleSource source : sources) {
							source.seekTo(seekMs);
						}
						exhausted = false;
						continue;
					}
					boolean loaded = false;
					boolean ended = true;
					for (SampleSource source : sources) {
						int result = source.load();
						if (result > 0) {
							loaded = true;
						}
						if (result != SampleSource.END_OF_STREAM) {
							ended = false;
						}
					}
					exhausted = ended;
					synchronized (lock) {
						if (!canceled && (loaded || ended) && playbackState == STATE_BUFFERING
								&& pendingSeekMs < 0) {
							setStateLocked(STATE_READY);
						}
					}
				}
			} catch (IOException e) {
				synchronized (lock) {
					if (canceled) {
						return;
					}
					Log.e(TAG, "loading failed", e);
					loadingThread = null;
					setStateLocked(STATE_IDLE);
				}
				notifyError(new ExoPlaybackException(e));
			} catch (InterruptedException e) {
				Log.w(TAG, "loading interrupted", e);
			} finally {
				for (SampleSource source : sources) {
					source.release();
				}
			}
		}
	}
}
