/*
 * Holds a replaceable XmppService reference; getXmppService returns whatever was last stored,
 * possibly null.
 */
package com.altara.FusionHome.entity;

import com.altara.FusionHome.xmpp.XmppService;

public class FusionService {
	
	private XmppService mXmppService;
	
	public FusionService(XmppService xmppService) {
		this.mXmppService = xmppService;
	}

	public XmppService getXmppService() {
		return mXmppService;
	}

	public void setXmppService(XmppService xmppService) {
		this.mXmppService = xmppService;
	}

}
