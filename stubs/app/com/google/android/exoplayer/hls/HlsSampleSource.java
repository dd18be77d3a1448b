// Stand-in for ExoPlayer 1.x's hls.HlsSampleSource: reads the segments of its chunk source in turn (no demuxing).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public class HlsSampleSource implements SampleSource {

	private static final int READ_LENGTH = 64 * 1024;

	private final HlsChunkSource chunkSource;
	private final byte[] buffer = new byte[READ_LENGTH];
	private int segmentIndex;
	private boolean segmentOpen;

	/**
	 * frameAccurateSeeking and downstreamRendererCount are ignored in this stub, and load() hands
	 * back raw segment bytes, where ExoPlayer's HlsSampleSource extracts samples per track.
	 */
	public HlsSampleSource(HlsChunkSource chunkSource, boolean frameAccurateSeeking, int downstreamRendererCount) {
		this.chunkSource = chunkSource;
	}

	@Override
	public void prepare() throws IOException {
		chunkSource.prepare();
		segmentIndex = 0;
	}

	@Override
	public long getDurationMs() {
		return chunkSource.getDurationMs();
	}

	@Override
	public int load() throws IOException {
		while (true) {
			if (!segmentOpen) {
				if (segmentIndex >= chunkSource.getSegmentCount()) {
					return END_OF_STREAM;
				}
				chunkSource.openSegment(segmentIndex);
				segmentOpen = true;
			}
			int read = chunkSource.readSegment(buffer, 0, buffer.length);
			if (read != -1) {
				return read;
			}
			segmentOpen = false;
			chunkSource.closeSegment();
			segmentIndex++;
		}
	}

	@Override
	public void seekTo(long positionMs) throws IOException {
		if (segmentOpen) {
			segmentOpen = false;
			chunkSource.closeSegment();
		}
		segmentIndex = chunkSource.getSegmentIndex(positionMs);
	}

	@Override
	public void release() {
		if (segmentOpen) {
			segmentOpen = false;
			try {
				chunkSource.closeSegment();
			} catch (IOException e) {
				// Nothing more to read from it.
			}
		}
	}
}
