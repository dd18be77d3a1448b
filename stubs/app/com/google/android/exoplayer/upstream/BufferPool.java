// Stand-in for ExoPlayer 1.x's upstream.BufferPool: an allocator of buffers of one fixed length.
package com.google.android.exoplayer.upstream;

public final class BufferPool implements Allocator {

	private final int bufferLength;

	public BufferPool(int bufferLength) {
		this.bufferLength = bufferLength;
	}

	@Override
	public byte[] allocate() {
		return new byte[bufferLength];
	}
}
