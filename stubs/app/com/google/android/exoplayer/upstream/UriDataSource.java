// Stand-in for the app's ExoPlayer 1.x upstream.UriDataSource (user agent, transfer listener, cookie): HTTP(S) GET.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the URI of each DataSpec with a GET over HttpURLConnection. The credential, when given,
 * is sent as the Cookie header.
 */
public class UriDataSource implements DataSource {

	private static final int TIMEOUT_MS = 8000;

	private final String userAgent;
	private final TransferListener listener;
	private final String credential;

	private HttpURLConnection connection;
	private InputStream inputStream;

	public UriDataSource(String userAgent, TransferListener listener, String credential) {
		this.userAgent = userAgent;
		this.listener = listener;
		this.credential = credential;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		c.setRequestProperty("User-Agent", userAgent);
		if (credential != null && !credential.isEmpty()) {
			c.setRequestProperty("Cookie", credential);
		}
		int responseCode = c.getResponseCode();
		if (responseCode < 200 || responseCode > 299) {
			c.disconnect();
			throw new IOException("Response code " + responseCode + " for " + dataSpec.uri);
		}
		connection = c;
		inputStream = c.getInputStream();
		if (listener != null) {
			listener.onTransferStart();
		}
		return c.getContentLength();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (inputStream == null) {
			throw new IOException("not opened");
		}
		int read = inputStream.read(buffer, offset, length);
		if (read > 0 && listener != null) {
			listener.onBytesTransferred(read);
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		if (connection == null) {
			return;
		}
		try {
			inputStream.close();
		} finally {
			connection.disconnect();
			connection = null;
			inputStream = null;
			if (listener != null) {
				listener.onTransferEnd();
			}
		}
	}
}
