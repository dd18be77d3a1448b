// Stand-in for the app's ExoPlayer udp.TsChunkSource: reads MPEG-TS chunks (datagrams) from a DataSource.
package com.google.android.exoplayer.udp;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public class TsChunkSource {

	private final DataSource dataSource;

	public TsChunkSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** Reads the next bytes of the stream into buffer; blocks until some arrive. */
	int read(byte[] buffer) throws IOException {
		return dataSource.read(buffer, 0, buffer.length);
	}
}
