// Stand-in for the app's ExoPlayer udp.UdpSampleSource: a live source that loads what its TsChunkSource receives.
package com.google.android.exoplayer.udp;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/**
 * A live stream: its duration is unknown, seeks are ignored and it never ends. The data source
 * (and its socket) belong to the caller and stay open on release.
 */
public class UdpSampleSource implements SampleSource {

	private final TsChunkSource chunkSource;
	private final LoadControl loadControl;
	private byte[] buffer;

	public UdpSampleSource(TsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
			int downstreamRendererCount) {
		this.chunkSource = chunkSource;
		this.loadControl = loadControl;
	}

	@Override
	public void prepare() {
		buffer = loadControl.getAllocator().allocate();
	}

	@Override
	public long getDurationMs() {
		return ExoPlayer.UNKNOWN_TIME;
	}

	@Override
	public int load() throws IOException {
		return chunkSource.read(buffer);
	}

	@Override
	public void seekTo(long positionMs) {
	}

	@Override
	public void release() {
	}
}
