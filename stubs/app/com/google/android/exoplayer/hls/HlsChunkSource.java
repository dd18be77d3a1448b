// Stand-in for ExoPlayer 1.x's hls.HlsChunkSource: loads a media playlist over a DataSource and opens its segments.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the first variant of a master playlist (or the playlist URL itself). A fetched playlist
 * that is a master playlist is followed to its first stream. The media playlist is read once:
 * its segments (with their #EXTINF durations) are the whole stream.
 */
public class HlsChunkSource {

	private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
	private static final String TAG_EXTINF = "#EXTINF:";

	private final DataSource dataSource;
	private final String playlistUrl;
	private final HlsPlaylist playlist;

	private final List<String> segmentUrls = new ArrayList<>();
	private final List<Long> segmentStartsMs = new ArrayList<>();
	private long durationMs;

	/**
	 * This stub ignores bandwidthMeter, variantIndices and adaptiveMode and never switches
	 * variant, unlike ExoPlayer's HlsChunkSource, which uses them to pick a variant by measured
	 * bandwidth.
	 */
	public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
			BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
		this.dataSource = dataSource;
		this.playlistUrl = playlistUrl;
		this.playlist = playlist;
	}

	void prepare() throws IOException {
		String url = playlistUrl;
		if (playlist instanceof HlsMasterPlaylist && !((HlsMasterPlaylist) playlist).variants.isEmpty()) {
			url = resolve(playlistUrl, ((HlsMasterPlaylist) playlist).variants.get(0).url);
		}
		String text = readText(url);
		if (text.contains(TAG_STREAM_INF)) {
			url = resolve(url, firstUriAfter(text, TAG_STREAM_INF));
			text = readText(url);
		}
		segmentUrls.clear();
		segmentStartsMs.clear();
		long startMs = 0;
		long segmentMs = 0;
		// Only #EXTINF lines and URI lines are read here; other tags, such as #EXT-X-KEY, are
		// skipped, so segments are never decrypted, unlike ExoPlayer, which handles AES-128 keys.
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith(TAG_EXTINF)) {
				String value = line.substring(TAG_EXTINF.length());
				int comma = value.indexOf(',');
				if (comma >= 0) {
					value = value.substring(0, comma);
				}
				try {
					segmentMs = (long) (Double.parseDouble(value.trim()) * 1000);
				} catch (NumberFormatException e) {
					throw new IOException("Bad " + line + " in " + url);
				}
			} else if (!line.isEmpty() && !line.startsWith("#")) {
				segmentUrls.add(resolve(url, line));
				segmentStartsMs.add(startMs);
				startMs += segmentMs;
				segmentMs = 0;
			}
		}
		durationMs = startMs;
	}

	long getDurationMs() {
		return durationMs;
	}

	int getSegmentCount() {
		return segmentUrls.size();
	}

	/** The index of the segment that holds the given position. */
	int getSegmentIndex(long positionMs) {
		int index = 0;
		for (int i = 0; i < segmentStartsMs.size(); i++) {
			if (segmentStartsMs.get(i) <= positionMs) {
				index = i;
			}
		}
		return index;
	}

	void openSegment(int index) throws IOException {
		dataSource.open(new DataSpec(Uri.parse(segmentUrls.get(index))));
	}

	int readSegment(byte[] buffer, int offset, int length) throws IOException {
		return dataSource.read(buffer, offset, length);
	}

	void closeSegment() throws IOException {
		dataSource.close();
	}

	private String readText(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dataSource.open(new DataSpec(Uri.parse(url)));
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			dataSource.close();
		}
		return out.toString("UTF-8");
	}

	private static String firstUriAfter(String text, String tag) throws IOException {
		boolean tagSeen = false;
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith(tag)) {
				tagSeen = true;
			} else if (tagSeen && !line.isEmpty() && !line.startsWith("#")) {
				return line;
			}
		}
		throw new IOException("No stream after " + tag);
	}

	private static String resolve(String base, String reference) throws IOException {
		return new URL(new URL(base), reference).toString();
	}
}
