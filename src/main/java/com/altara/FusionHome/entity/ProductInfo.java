package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class ProductInfo {
	
	@Key("sales_hotline")
	private String salesHotline = "";
	
	@Key("support_url")
	private String supportUrl = "";
	
	@Key("copyright")
	private Copyright copyright = new Copyright();
	
	@Key("support_email")
	private String supportEmail = "";
	
	@Key("user_guide_url")
	private String userGuide = "";
	
	/**
	 * Only this getter turns a null field into ""; the others return the field as it is.
	 */
	public String getSalesHotline() {
		return salesHotline == null ? "" : salesHotline;
	}
		
	public String getSupportUrl() {
		return supportUrl;
	}
	
	public Copyright getCopyright() {
		return copyright;
	}
	
	public String getSupportEmail() {
		return supportEmail;
	}
	
	public String getUserGuide() {
		return userGuide;
	}

}
