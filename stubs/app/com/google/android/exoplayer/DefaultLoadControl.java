// Stand-in for ExoPlayer 1.x's DefaultLoadControl, built on the allocator the app passes.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

	private final Allocator allocator;

	public DefaultLoadControl(Allocator allocator) {
		this.allocator = allocator;
	}

	@Override
	public Allocator getAllocator() {
		return allocator;
	}
}
