// Stand-in for ExoPlayer 1.x's upstream.Allocator: hands out load buffers.
package com.google.android.exoplayer.upstream;

public interface Allocator {

	byte[] allocate();
}
