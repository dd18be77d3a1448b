package com.altara.FusionHome.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Abstract callback through which subclasses receive an XMPP connection object.
 */
public abstract class XmppConnectionChangeListener {
		
		public abstract void newConnection(XMPPConnection connection);

}
