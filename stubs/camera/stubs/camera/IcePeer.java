// Stand-in for the camera device: its ICE peer (ice4j, controlled), one stream "data" with one UDP component on one host address.
package stubs.camera;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.CandidateHarvester;
import org.ice4j.socket.IceUdpSocketWrapper;
import org.ice4j.socket.MultiplexingDatagramSocket;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * The credential format is the app's (IceManager), both ways:
 * "ufrag password foundation,priority,address,port,type ...", every candidate taken as UDP.
 */
final class IcePeer implements PropertyChangeListener {

	private static final String STREAM = "data";

	private final Camera camera;
	private final Agent agent;
	private final Component component;

	IcePeer(Camera camera, InetAddress address) throws IOException {
		this.camera = camera;
		agent = new Agent();
		// only the given address: ice4j's own host harvester takes every interface
		agent.setUseHostHarvester(false);
		agent.addCandidateHarvester(new AddressHarvester(address));
		agent.setControlling(false);
		IceMediaStream stream = agent.createMediaStream(STREAM);
		component = agent.createComponent(stream, Transport.UDP, 0, 0, 0);
	}

	String localCredential() {
		StringBuilder credential = new StringBuilder();
		credential.append(agent.getLocalUfrag()).append(' ').append(agent.getLocalPassword());
		for (LocalCandidate candidate : component.getLocalCandidates()) {
			credential.append(' ').append(candidate.getFoundation())
					.append(',').append(candidate.getPriority())
					.append(',').append(candidate.getTransportAddress().getHostAddress())
					.append(',').append(candidate.getTransportAddress().getPort())
					.append(',').append(candidate.getType());
		}
		return credential.toString();
	}

	/** Takes the app's credential and starts the checks; throws on a malformed credential. */
	void connect(String remoteCredential) {
		StringTokenizer tokens = new StringTokenizer(remoteCredential);
		IceMediaStream stream = agent.getStream(STREAM);
		stream.setRemoteUfrag(tokens.nextToken());
		stream.setRemotePassword(tokens.nextToken());
		while (tokens.hasMoreTokens()) {
			String[] field = tokens.nextToken().split(",");
			TransportAddress address = new TransportAddress(field[2], Integer.parseInt(field[3]), Transport.UDP);
			component.addRemoteCandidate(new RemoteCandidate(address, component,
					CandidateType.parse(field[4]), field[0], Long.parseLong(field[1]), null));
		}
		if (component.getRemoteCandidateCount() == 0) {
			throw new IllegalArgumentException("no remote candidate");
		}
		agent.addStateChangeListener(this);
		agent.startConnectivityEstablishment();
	}

	void free() {
		agent.removeStateChangeListener(this);
		agent.free();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getNewValue() == IceProcessingState.COMPLETED) {
			CandidatePair pair = component.getSelectedPair();
			if (pair == null) {
				camera.iceFailed(this);
			} else {
				camera.iceCompleted(this, pair.getLocalCandidate().getDatagramSocket(),
						pair.getRemoteCandidate().getTransportAddress());
			}
		} else if (event.getNewValue() == IceProcessingState.FAILED) {
			camera.iceFailed(this);
		}
	}

	/** A host candidate on one address, made the way ice4j's HostCandidateHarvester makes each of its own. */
	private static final class AddressHarvester extends CandidateHarvester {
		private final InetAddress address;

		AddressHarvester(InetAddress address) {
			this.address = address;
		}

		@Override
		public boolean isHostHarvester() {
			return true;
		}

		@Override
		public Collection<LocalCandidate> harvest(Component component) {
			try {
				HostCandidate candidate = new HostCandidate(
						new IceUdpSocketWrapper(new MultiplexingDatagramSocket(0, address)), component, Transport.UDP);
				component.addLocalCandidate(candidate);
				candidate.getStunStack().addSocket(candidate.getStunSocket(null));
				return Collections.<LocalCandidate>singletonList(candidate);
			} catch (IOException e) {
				System.err.println("Camera: no ICE host candidate on " + address + " - " + e);
				return Collections.emptyList();
			}
		}
	}
}
