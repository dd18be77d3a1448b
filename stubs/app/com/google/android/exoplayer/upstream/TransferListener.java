// Stand-in for ExoPlayer 1.x's upstream.TransferListener: told about the bytes a DataSource moves.
package com.google.android.exoplayer.upstream;

public interface TransferListener {

	void onTransferStart();

	void onBytesTransferred(int bytesTransferred);

	void onTransferEnd();
}
