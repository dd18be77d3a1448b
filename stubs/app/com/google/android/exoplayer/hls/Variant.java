// Stand-in for ExoPlayer 1.x's hls.Variant: one entry of a master playlist.
package com.google.android.exoplayer.hls;

public final class Variant {

	public final int index;
	public final String url;
	public final int bandwidth;
	public final String[] codecs;
	public final int width;
	public final int height;

	public Variant(int index, String url, int bandwidth, String[] codecs, int width, int height) {
		this.index = index;
		this.url = url;
		this.bandwidth = bandwidth;
		this.codecs = codecs;
		this.width = width;
		this.height = height;
	}
}
