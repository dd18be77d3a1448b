// Stand-in for ExoPlayer 1.x's TrackRenderer: a renderer fed by one sample source; it renders nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

	private final SampleSource source;

	protected TrackRenderer(SampleSource source) {
		this.source = source;
	}

	final SampleSource getSource() {
		return source;
	}

	@Override
	public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
	}
}
