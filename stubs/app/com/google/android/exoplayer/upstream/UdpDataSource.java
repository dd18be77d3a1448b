// Stand-in for the app's ExoPlayer upstream.UdpDataSource: reads the datagrams that arrive on a DatagramSocket.
package com.google.android.exoplayer.upstream;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Reads from its own socket (bound to any free port) or from a socket it is given. Each read
 * returns bytes of one datagram; the rest of a datagram is returned by the next reads. The socket
 * stays open until closeSocket(). The stream's reliable flag is accepted and changes nothing.
 */
public class UdpDataSource implements DataSource {

	private static final String TAG = "UdpDataSource";

	private static final int MAX_PACKET_SIZE = 65536;

	private final DatagramSocket socket;
	private final DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
	private int packetOffset;
	private int packetRemaining;

	public UdpDataSource() {
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
		} catch (SocketException e) {
			Log.e(TAG, "cannot bind a socket", e);
		}
		socket = s;
	}

	public UdpDataSource(DatagramSocket socket, boolean reliable) {
		this.socket = socket;
	}

	/** The local port of the socket, or -1 when there is none or it is closed. */
	public int getLocalPort() {
		return socket != null ? socket.getLocalPort() : -1;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		if (socket == null) {
			throw new IOException("no socket");
		}
		return -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (socket == null) {
			throw new IOException("no socket");
		}
		synchronized (packet) {
			if (packetRemaining == 0) {
				packet.setLength(MAX_PACKET_SIZE);
				socket.receive(packet);
				packetOffset = 0;
				packetRemaining = packet.getLength();
			}
			int count = Math.min(length, packetRemaining);
			System.arraycopy(packet.getData(), packetOffset, buffer, offset, count);
			packetOffset += count;
			packetRemaining -= count;
			return count;
		}
	}

	@Override
	public void close() {
	}

	public void closeSocket() {
		if (socket != null) {
			socket.close();
		}
	}
}
