// Stand-in for the camera device: the live video it sends, UDP datagrams of seven 188-byte MPEG-TS packets.
package stubs.camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Sends one datagram every 20 ms to the target until finished, until the session has had no
 * keep-alive for the camera's keepAliveTimeoutMs, or until the socket fails; the last two end the
 * camera's session.
 */
final class TsSender extends Thread {

	static final int TS_PACKET_SIZE = 188;
	static final int TS_PACKETS_PER_DATAGRAM = 7;
	private static final int VIDEO_PID = 0x100;
	private static final long INTERVAL_MS = 20;

	private final Camera camera;
	private final DatagramSocket socket;
	private final InetSocketAddress target;
	private final boolean ownSocket;
	private volatile boolean finished;

	TsSender(Camera camera, DatagramSocket socket, InetSocketAddress target, boolean ownSocket) {
		super("camera-ts-" + target);
		this.camera = camera;
		this.socket = socket;
		this.target = target;
		this.ownSocket = ownSocket;
		setDaemon(true);
	}

	void finish() {
		finished = true;
	}

	@Override
	public void run() {
		byte[] datagram = new byte[TS_PACKET_SIZE * TS_PACKETS_PER_DATAGRAM];
		int continuity = 0;
		while (!finished) {
			if (System.currentTimeMillis() - camera.lastKeepAlive > camera.keepAliveTimeoutMs) {
				break;
			}
			for (int i = 0; i < TS_PACKETS_PER_DATAGRAM; i++) {
				int offset = i * TS_PACKET_SIZE;
				datagram[offset] = 0x47;
				// payload_unit_start on the first packet of each datagram
				datagram[offset + 1] = (byte) ((i == 0 ? 0x40 : 0) | (VIDEO_PID >> 8));
				datagram[offset + 2] = (byte) VIDEO_PID;
				// payload only, continuity counter
				datagram[offset + 3] = (byte) (0x10 | (continuity++ & 0x0f));
				Arrays.fill(datagram, offset + 4, offset + TS_PACKET_SIZE, (byte) 0xff);
			}
			try {
				socket.send(new DatagramPacket(datagram, datagram.length, target));
				camera.datagramsSent++;
				Thread.sleep(INTERVAL_MS);
			} catch (IOException e) {
				System.err.println("Camera " + camera.camId + ": send to " + target + " failed - " + e);
				break;
			} catch (InterruptedException e) {
				break;
			}
		}
		if (ownSocket) {
			socket.close();
		}
		if (!finished) {
			camera.senderEnded(this);
		}
	}
}
