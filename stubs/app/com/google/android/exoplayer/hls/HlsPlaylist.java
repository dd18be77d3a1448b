// Stand-in for ExoPlayer 1.x's hls.HlsPlaylist: the base of the playlist types.
package com.google.android.exoplayer.hls;

import android.net.Uri;

public abstract class HlsPlaylist {

	public final Uri baseUri;

	protected HlsPlaylist(Uri baseUri) {
		this.baseUri = baseUri;
	}
}
