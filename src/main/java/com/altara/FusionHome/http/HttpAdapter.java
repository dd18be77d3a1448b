/*
 * Every field is implicitly public static final and copies an HttpManager constant, so each value
 * here is the same string HttpManager uses; only the names can differ. The constants fall into
 * groups separated by blank lines: login and server calls, then account, notification and camera
 * calls, then setup calls.
 */
package com.altara.FusionHome.http;

/**
 * Action names that HttpRequestHelper switches on. Each one is HttpManager's action, so a request
 * and its reply broadcast carry the same string.
 */
public interface HttpAdapter {

    String ACTION_HTTP_LOGIN_SERVER             = HttpManager.ACTION_HTTP_LOGIN_SERVER;
    String ACTION_HTTP_LOGOUT_SERVER            = HttpManager.ACTION_HTTP_LOGOUT_SERVER;
    String ACTION_HTTP_GET_SERVER_INFO          = HttpManager.ACTION_HTTP_GET_SERVER_INFO;

    String ACTION_HTTP_GET_SWITCH_ACCOUNT       = HttpManager.ACTION_HTTP_GET_SWITCH_ACCOUNT;
    String ACTION_HTTP_SWITCH_ACCOUNT           = HttpManager.ACTION_HTTP_SWITCH_ACCOUNT;
    /**
     * These four local names spell NTF where the HttpManager names spell NFT; search for both
     * spellings when tracing them.
     */
    String ACTION_HTTP_GET_NTF_INFO             = HttpManager.ACTION_HTTP_GET_NFT_INFO;
    String ACTION_HTTP_SEND_NTF_INFO            = HttpManager.ACTION_HTTP_SEND_NFT_INFO;
    String ACTION_HTTP_SEND_ALL_NTF_INFO        = HttpManager.ACTION_HTTP_SEND_ALL_NFT_INFO;
    String ACTION_HTTP_UPDATE_ALL_NTF_INFO      = HttpManager.ACTION_HTTP_UPDATE_ALL_NFT_INFO;
    String ACTION_HTTP_GET_CAM_LIST             = HttpManager.ACTION_HTTP_GET_CAM_LIST;
    String ACTION_HTTP_GET_CAM_INFO             = HttpManager.ACTION_HTTP_GET_CAM_INFO;
    String ACTION_HTTP_GET_REC_INFO             = HttpManager.ACTION_HTTP_GET_REC_INFO;
    /**
     * The local name adds CAM; the HttpManager constant is ACTION_HTTP_SET_STANDBY.
     */
    String ACTION_HTTP_SET_CAM_STANDBY          = HttpManager.ACTION_HTTP_SET_STANDBY;
    String ACTION_HTTP_GET_ACCOUNT_INFO         = HttpManager.ACTION_HTTP_GET_ACCOUNT_INFO;
    String ACTION_HTTP_RESEND_EMAIL             = HttpManager.ACTION_HTTP_RESEND_EMAIL;
    String ACTION_HTTP_SET_HOME                 = HttpManager.ACTION_HTTP_SET_HOME;
    String ACTION_HTTP_ACCEPT_EULA              = HttpManager.ACTION_HTTP_ACCEPT_EULA;

    String ACTION_HTTP_SETUP_POLL_CAM_NETWORK   = HttpManager.ACTION_HTTP_SETUP_POLL_CAM_NETWORK;
    String ACTION_HTTP_SETUP_POLL_OWN_NETWORK   = HttpManager.ACTION_HTTP_SETUP_POLL_OWN_NETWORK;
    /**
     * These two drop the SETUP_ prefix of the HttpManager names they copy.
     */
    String ACTION_HTTP_CREATE_ACCOUNT           = HttpManager.ACTION_HTTP_SETUP_CREATE_ACCOUNT;
    String ACTION_HTTP_ADD_DEVICE               = HttpManager.ACTION_HTTP_SETUP_ADD_DEVICE;
    String ACTION_HTTP_SETUP_SET_ATTRIBUTE      = HttpManager.ACTION_HTTP_SETUP_SET_ATTRIBUTE;
}
