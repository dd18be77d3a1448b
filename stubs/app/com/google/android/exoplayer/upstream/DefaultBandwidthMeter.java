// Stand-in for ExoPlayer 1.x's upstream.DefaultBandwidthMeter: measures the last transfer.
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {

	private long transferStartNs;
	private long bytesTransferred;
	private long bitrateEstimate = NO_ESTIMATE;

	public DefaultBandwidthMeter() {
	}

	@Override
	public synchronized void onTransferStart() {
		transferStartNs = System.nanoTime();
		bytesTransferred = 0;
	}

	@Override
	public synchronized void onBytesTransferred(int bytes) {
		bytesTransferred += bytes;
	}

	@Override
	public synchronized void onTransferEnd() {
		long elapsedMs = (System.nanoTime() - transferStartNs) / 1000000L;
		if (elapsedMs > 0) {
			// The estimate comes from the last transfer alone, unlike ExoPlayer's meter, which
			// combines transfers through a sliding percentile.
			bitrateEstimate = bytesTransferred * 8000L / elapsedMs;
		}
	}

	@Override
	public synchronized long getBitrateEstimate() {
		return bitrateEstimate;
	}
}
