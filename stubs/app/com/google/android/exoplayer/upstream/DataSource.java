// Stand-in for ExoPlayer 1.x's upstream.DataSource: open, read and close a stream of bytes.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

	/** Opens the source; returns its length in bytes, or -1 when unknown. */
	long open(DataSpec dataSpec) throws IOException;

	/** Reads up to length bytes; returns the count read, or -1 at the end of the data. */
	int read(byte[] buffer, int offset, int length) throws IOException;

	void close() throws IOException;
}
