/*
 * Maps the login reply JSON into one object per server section, plus the account and product data.
 * After parsing, parseExtraResponse must be called so the XMPP section can split its user into a
 * name and a service. That call needs the xmpp key to have been present, because xmpp has no
 * initializer.
 */
package com.altara.FusionHome.entity;

import com.altara.FusionHome.entity.account.Account;
import com.altara.FusionHome.entity.account.OwnAccount;
import com.google.api.client.util.Key;

/**
 * Response after remote account login
 *
 */
public class LoginResponse {
	
	@Key("xmpp")
	private LoginXmppResponse xmpp;
	
	@Key("notification")
	private LoginNftResponse nft;
	
	@Key("audio_upload")
	private LoginAudioResponse audio;
	
	@Key("http_api")
	private LoginHttpResponse http;
	
	@Key("stun_server")
	private LoginStunResponse stun;
	
	@Key("turn_server")
	private LoginTurnResponse turn;
	
	@Key("current_account")
	private Account currentAccount;
	
	@Key("own_account")
	private OwnAccount ownAccount;
	
	@Key("product_info")
	private ProductInfo productInfo;

	public LoginResponse(){
		// Only productInfo is pre-created, so getProductInfo returns an object even when
		// product_info is missing; the other getters return null for missing keys.
		this.productInfo = new ProductInfo();
	}
	
	public void parseExtraResponse() {
		xmpp.parseExtraResponse();
	}

	public LoginXmppResponse getXmpp() {
		return xmpp;
	}

	public LoginNftResponse getNft() {
		return nft;
	}

	public LoginAudioResponse getAudio() {
		return audio;
	}

	public LoginHttpResponse getHttp() {
		return http;
	}

	public LoginStunResponse getStun() {
		return stun;
	}
	
	public LoginTurnResponse getTurn() {
		return turn;
	}

	public Account getCurrentAccount() {
		return currentAccount;
	}
	
	public OwnAccount getOwnAccount() {
		return ownAccount;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

}
