// Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer: decodes and plays nothing.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

	public MediaCodecAudioTrackRenderer(SampleSource source) {
		super(source);
	}
}
