// Stand-in for ExoPlayer 1.x's LoadControl: hands out the buffers sources load into.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public interface LoadControl {

	Allocator getAllocator();
}
