// Stand-in for ExoPlayer 1.x's ExoPlaybackException, as the player reports it to its listeners.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

	public ExoPlaybackException(String message) {
		super(message);
	}

	public ExoPlaybackException(Throwable cause) {
		super(cause);
	}
}
