// Stand-in for the camera device: its XMPP peer (Smack), logged in as the camera's JID, answering <fh xmlns='altara:fusionhome:data'> messages.
package stubs.camera;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

import java.util.LinkedHashMap;
import java.util.Map;

final class XmppPeer {

	static final String ELEMENT = "fh";
	static final String NAMESPACE = "altara:fusionhome:data";

	private final Camera camera;
	private XMPPTCPConnection connection;

	XmppPeer(Camera camera) {
		this.camera = camera;
	}

	/** Connects over required STARTTLS, logs in and sends available presence (Smack's login does). */
	void start() throws Exception {
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(JidCreate.entityBareFrom(camera.xmppJid).getLocalpart(), camera.xmppPassword)
				.setXmppDomain(camera.xmppDomain)
				.setHost(camera.xmppHost)
				.setPort(camera.xmppPort)
				.setResource("camera")
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.build();
		connection = new XMPPTCPConnection(config);
		// the app sets Smack's default to manual; a camera accepts its owner's subscription
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.addAsyncStanzaListener(this::received,
				new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter(ELEMENT, NAMESPACE)));
		connection.connect().login();
	}

	void stop() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void received(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
		String json = text(stanza.getExtension(ELEMENT, NAMESPACE));
		Map<String, Object> reply;
		try {
			reply = camera.answer(Camera.parse(json));
		} catch (Exception e) {
			reply = new LinkedHashMap<>();
			reply.put("status", "fail");
			reply.put("error", Camera.ERR_INVALID_ARG);
			reply.put("description", "bad request");
		}
		Message message = new Message(stanza.getFrom(), Message.Type.chat);
		message.addExtension(StandardExtensionElement.builder(ELEMENT, NAMESPACE).setText(Camera.toJson(reply)).build());
		connection.sendStanza(message);
	}

	/**
	 * The JSON text of the element. When the app runs in the same JVM its provider for this element
	 * is the registered one, and its element writes the JSON back as XML text (&amp;, &lt;, &gt;).
	 */
	private static String text(ExtensionElement element) {
		if (element instanceof StandardExtensionElement) {
			return ((StandardExtensionElement) element).getText();
		}
		String xml = element.toXML().toString();
		return xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf('<'))
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
