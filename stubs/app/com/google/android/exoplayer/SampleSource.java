// Stand-in for ExoPlayer 1.x's SampleSource: what the player's loading thread reads.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

	/** Returned by {@link #load()} once the source holds no more data. */
	int END_OF_STREAM = -1;

	/** Prepares the source (e.g. loads a playlist). Blocks. */
	void prepare() throws IOException;

	/** The duration in ms, or {@link ExoPlayer#UNKNOWN_TIME}. Valid after prepare. */
	long getDurationMs();

	/** Loads the next piece of data. Blocks; returns the bytes loaded, or END_OF_STREAM. */
	int load() throws IOException;

	/** Makes the next load read from the given position. */
	void seekTo(long positionMs) throws IOException;

	void release();
}
