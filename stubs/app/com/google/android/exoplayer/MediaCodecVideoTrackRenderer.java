// Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer: keeps the surface it is sent, decodes nothing.
package com.google.android.exoplayer;

import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

	/** Message type whose object is the android.view.Surface to render to, or null. */
	public static final int MSG_SET_SURFACE = 1;

	private volatile Surface surface;

	public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode) {
		super(source);
	}

	@Override
	public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
		if (messageType == MSG_SET_SURFACE) {
			surface = (Surface) message;
		} else {
			super.handleMessage(messageType, message);
		}
	}
}
