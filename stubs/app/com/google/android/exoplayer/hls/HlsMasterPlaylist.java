// Stand-in for ExoPlayer 1.x's hls.HlsMasterPlaylist: a list of variants.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

	public final List<Variant> variants;

	public HlsMasterPlaylist(Uri baseUri, List<Variant> variants) {
		super(baseUri);
		this.variants = variants;
	}
}
