// Stand-in for ExoPlayer 1.x's upstream.BandwidthMeter: a transfer listener that estimates the bitrate.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {

	long NO_ESTIMATE = -1;

	/** Bits per second of the last transfer, or NO_ESTIMATE. */
	long getBitrateEstimate();
}
