// Stand-in for ExoPlayer 1.x's upstream.DataSpec: names the data a DataSource opens.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

	public final Uri uri;

	public DataSpec(Uri uri) {
		this.uri = uri;
	}
}
