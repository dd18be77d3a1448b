/*
 * Keeps one process-wide XMPP connection to a configured server and tracks its state in an integer
 * status that is broadcast locally on every change. A connect request runs xmppRequestStateChange,
 * then start, then initConnection, which reuses or builds an XMPPTCPConnection, connects and logs
 * in. After login, xmppLoginCompleted clears offline messages, announces presence, installs
 * listeners and hands the connection to registered change listeners. Inbound stanzas carrying the
 * custom JSON extension go to XmppHelper.recv, and JSON replies given to recv become intents
 * through CamResponseHelper. The single instance holds all connection, listener and status state,
 * which both callers and Smack callbacks read and write.
 */
package com.altara.FusionHome.xmpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.cam.CamResponseHelper;
import com.altara.FusionHome.entity.StatusResponse;
import com.altara.FusionHome.entity.VideoStreamingResponse;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

/**
 * A class to handle common XMPP tasks and will remain as a singleton throughout
 * the application lifecycle.
 */
public class XmppManager {
    /**
     * The element name and namespace identify the custom extension everywhere: the provider
     * registered in the constructor, the stanza filter, getExtension lookups and
     * EfhPacketExtension. They must stay in step, or inbound stanzas stop matching.
     */
    public static final String EFH_NAMESPACE = "altara:fusionhome:data";
    public static final String EFH_ELEMENT_NAME = "fh";

    /**
     * Status codes kept in mStatus and sent as the old_state and new_state extras; statusAsString
     * maps each one to a label for logs.
     */
    public static final int DISCONNECTED = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTING = 4;

    /**
     * start() sets the two waiting states directly, while WAITING_TO_RECONNECT and RECONNECTING
     * come from the reconnect paths of initConnection and the connection listener.
     */
    public static final int WAITING_TO_CONNECT = 5;
    public static final int WAITING_FOR_NETWORK = 6;
    public static final int WAITING_TO_RECONNECT = 7;
    public static final int RECONNECTING = 8;


    public static final String TAG = "XmppManager";

    /**
     * Holds the single instance; broadcastStatus also reads it statically to add TLS and
     * compression extras.
     */
    private static XmppManager sXmppManager = null;
    final SmackConfiguration mSmackConfiguration;

    private final Context mContext;
    private final SettingsManager mSettingsManager;
    private final XmppBuddies mXmppBuddies;
    /**
     * Each entry is called with the new connection after every successful login, in registration
     * order. Duplicates are not filtered, so a listener registered twice is called twice.
     */
    private final ArrayList<XmppConnectionChangeListener> mConnectionChangeListeners;
    /**
     * Created once. registerXMPPListeners adds it to a connection only when it is still null, so
     * it is attached to the first connection that gets there.
     */
    private ConnectionListener mConnectionListener = null;
    /**
     * Rebuilt on each listener registration and also reused by the two-argument sendPing as its
     * reply filter.
     */
    private StanzaFilter mFilter;
    private StanzaListener mEfhPacketListener = null;
    private StanzaListener mPingPacketListener = null;

    /**
     * Assigned only after a successful login, in xmppLoginCompleted and registerXMPPListeners. A
     * brand-new connection that fails to connect or log in is never stored here.
     */
    private XMPPTCPConnection mConnection = null;
    /**
     * Starts as DISCONNECTED and changes only through updateStatus, so every change is broadcast.
     */
    private int mStatus = DISCONNECTED;



    private CamResponseHelper mCamResponseHelper;

    /**
     * Passed to setPacketReplyTimeout on each new connection, so synchronous requests such as the
     * offline-message queries wait up to 8000 ms for a reply.
     */
    private int SMACK_PACKET_TIMEOUT = 8000;// in milliseconds
    /**
     * Given to PingManager in seconds, so the server is pinged every 300 s, which is five minutes.
     */
    private int PING_INTERVAL = 300; // in seconds

    /**
     * The label stored with the last status change; after a fresh connect it holds the connect
     * time formatted in initConnection.
     */
    private String mStatusAction = "";

    /**
     * Logged and reset to 0 when a reconnect succeeds.
     */
    private int mReconnectCount = 0;

    /**
     * The context from the first call is kept for the life of the process; later calls ignore
     * their argument.
     */
    public static XmppManager getInstance(Context ctx) {
        if (sXmppManager == null) {
            sXmppManager = new XmppManager(ctx);
        }
        return sXmppManager;
    }

    /**
     * Singleton
     */
    private XmppManager(Context context) {
        // The context is kept for sending local broadcasts and is passed on to the settings,
        // buddies and camera helpers.
        mContext = context;
        mConnection = null;
        mSmackConfiguration = new SmackConfiguration();

        // Manual mode stops Smack from accepting presence subscription requests automatically.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

        // ProviderManager registration is global, so any connection that parses this element in
        // this namespace produces an EfhPacketExtension, including connections created later.
        ProviderManager.addExtensionProvider(EFH_ELEMENT_NAME, EFH_NAMESPACE,
                new ExtensionElementProvider<DefaultExtensionElement>() {
                    @Override
                    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
                        // nextText returns the element's text content, so the JSON has to arrive
                        // as escaped text and not as child elements; EfhPacketExtension.toXML
                        // escapes it that way on send.
                        String json = parser.nextText();
                        return new EfhPacketExtension(json);
                    }
                });

        mConnectionChangeListeners = new ArrayList<XmppConnectionChangeListener>();
        mSettingsManager = SettingsManager.getInstance(context);
        mXmppBuddies = XmppBuddies.getInstance(context);
        mXmppBuddies.registerListener(this);

        mCamResponseHelper = CamResponseHelper.getInstance(context);
    }

    /**
     * Start off our transition to the requested state
     */

    private void start(int new_state) {

        // Only CONNECTED opens a connection. The two waiting states just update the status, and
        // any other value throws. xmppRequestStateChange calls it only with CONNECTED.
        switch (new_state) {
            case CONNECTED:
                initConnection();
                break;
            case WAITING_TO_CONNECT:
                updateStatus(new_state, "Waiting to connect");
                break;
            case WAITING_FOR_NETWORK:
                updateStatus(new_state, "Waiting for network");
                break;
            default:
                throw new IllegalStateException("xmppMgr start() Invalid State: " + new_state);
        }
    }

    /**
     * Disconnect from XMPP and clean up this xmpp connection
     */
    private void stop() {
        // DISCONNECTING is broadcast before cleanup and DISCONNECTED after it, so receivers see
        // both transitions even when the socket was already down.
        Log.d(TAG, "stop()");

        updateStatus(DISCONNECTING, "");
        cleanupConnection();
        updateStatus(DISCONNECTED, "");
    }

    /**
     * mConnection is not set to null here. A later initConnection therefore finds a disconnected
     * object and reuses it instead of building a new one.
     */
    private void cleanupConnection() {
        Log.d(TAG, "(tid=" + Thread.currentThread().getId() + ") cleanupConnection - IN");
        if (mConnection != null) {
            if (mConnection != null) {
                // The inbound stanza listener is removed and nulled so the next registration
                // starts without it; the connection listener stays attached.
                if (mEfhPacketListener != null) {
                    Log.d(TAG, "cleanupConnection: remove mEfhPacketListener=" + mEfhPacketListener);

                    mConnection.removeAsyncStanzaListener(mEfhPacketListener);
                    mEfhPacketListener = null;
                }
                mConnection.removeAllRequestAckPredicates();
                mConnection.removeAllStanzaAcknowledgedListeners();
                mConnection.removeAllStanzaIdAcknowledgedListeners();
                // Turning off automatic reconnection before disconnecting keeps Smack's
                // ReconnectionManager from reopening a connection that was closed on purpose.
                ReconnectionManager.getInstanceFor(mConnection)
                        .disableAutomaticReconnection();
            }

            // A live connection is closed with disconnect. A dead one gets instantShutdown, which
            // releases its resources without trying to send anything to the server.
            if (mConnection.isConnected()) {
                try {
                    Log.d(TAG, "cleanupConnection: disconnect mConnection=" + mConnection);

                    mConnection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mConnection.instantShutdown();
            }
        }
    }


    /**
     * Called in response to an internal state transition request.
     */
    void xmppRequestStateChange(int new_state) {
        // For example, when the status is still CONNECTED but the socket has dropped, a CONNECTED
        // request finds isXmppConnected false and runs initConnection on the calling thread.
        int cur_state = getConnectionStatus();
        Log.i(TAG, "xmppRequestStateChange " + statusAsString(cur_state) + " => " + statusAsString(new_state));

        switch (new_state) {
            case DISCONNECTED:
                stop();
                break;

            case CONNECTED:
                // this is the only real state transition we support
                if (!isXmppConnected()) {
                    // The check uses the socket state, not mStatus, so a connected socket makes
                    // the request a no-op even when the status says otherwise.
                    start(CONNECTED);
                }
                break;

            // $TODO implement these state transitions?
            case DISCONNECTING:
                break;

            case WAITING_TO_CONNECT:
            case WAITING_FOR_NETWORK:
            case WAITING_TO_RECONNECT:
                break;
            default:
                // illegal state transition
                Log.w(TAG, "xmppRequestStateChange() invalid state to switch to: " + statusAsString(new_state));
        }
    }

    /**
     * Every CONNECTION_CHANGED intent carries old_state, new_state and current_action. TLS and
     * Compression are added only for CONNECTED when the singleton already holds a connection. On a
     * first connect, initConnection broadcasts CONNECTED before xmppLoginCompleted stores the
     * connection, so that broadcast has no TLS or Compression extras.
     */
    public static void broadcastStatus(Context ctx, int old_state, int new_state, String current_action) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED");
        intent.putExtra("old_state", old_state);
        intent.putExtra("new_state", new_state);
        intent.putExtra("current_action", current_action);

        // With server status
        if (new_state == CONNECTED && sXmppManager != null && sXmppManager.mConnection != null) {
            intent.putExtra("TLS", sXmppManager.mConnection.isSecureConnection());
            intent.putExtra("Compression", sXmppManager.mConnection.isUsingCompression());
        }

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Like the other broadcasts, this goes through LocalBroadcastManager, so only receivers
     * registered inside this app's process get it.
     */
    public static void broadcastCamUpdate(Context ctx, String xmpp_id, String url) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.CAM_UPDATED");
        intent.putExtra("xmpp_id", xmpp_id);
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void broadcastRelayStarted(Context ctx, String cam_id, String url) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.RELAY_STARTED");
        intent.putExtra("cam_id", cam_id);
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void broadcastRelayStopped(Context ctx, String cam_id) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.RELAY_STOPPED");
        intent.putExtra("cam_id", cam_id);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Copies the type, credential and url of the streaming response into extras of the
     * NETWORK_TESTING intent.
     */
    public static void broadcastNetworkTesting(Context ctx, VideoStreamingResponse intentResponse) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.NETWORK_TESTING");
        intent.putExtra("type", intentResponse.getType());
        intent.putExtra("credential", intentResponse.getCredential());
        intent.putExtra("url", intentResponse.getUrl());
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * This overload and the next share a name but send different actions: without a camera id the
     * action is PUSH_TO_TALK, and with one it is AUDIO_UPLOADED.
     */
    public static void broadcastAudioUploaded(Context ctx) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.PUSH_TO_TALK");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void broadcastAudioUploaded(Context ctx, String cam_id) {
        Intent intent = new Intent("com.altara.FusionHome.xmpp.action.XMPP.AUDIO_UPLOADED");
        intent.putExtra("cam_id", cam_id);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void broadcastSuccessResponse(Context ctx, StatusResponse intentResponse) {
        Intent intent = null;
        if (intent != null) {
            intent.putExtra("status", intentResponse.getStatus());
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    public static void broadcastErrorResponse(Context ctx, StatusResponse intentResponse) {
        Intent intent = null;

        if (intent != null) {
            intent.putExtra("status", intentResponse.getStatus());
            intent.putExtra("error", intentResponse.getError());
            intent.putExtra("description", intentResponse.getDescription());
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * Update our current mStatus and broadcast to any applicable intent listeners
     *
     * @param new_status update to this mStatus
     */
    private void updateStatus(int new_status, String current_action) {

        // update only if we actually have a new state
        if (new_status != mStatus) {
            // save our old for a quick compare
            int old_status = mStatus;
            // The action label changes only together with the status. updateStatus(CONNECTED, "")
            // while already CONNECTED broadcasts nothing and keeps the earlier timestamp label.
            mStatus = new_status;
            mStatusAction = current_action;

            Log.i(TAG, "broadcasting state transition from " + statusAsString(old_status) +
                    " to " + statusAsString(new_status) + " via Intent " +
                    "com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED");

            broadcastStatus(mContext, old_status, new_status, current_action);
        }
    }

    /**
     * We do all our initialization and XMPP work in this thread
     * and will post Intent updates for the changing connection states
     * under the following encapsulated method.
     */
    private void initConnection() {
        // Runs synchronously: connect, login and the offline-message queries all block the calling
        // thread, which may be a Smack callback thread when reached from connectionClosed.
        Log.i(TAG, "initConnection - start, tid= " + Thread.currentThread().getId());


        SettingsManager.XmppSettings xmpp_server = mSettingsManager.getXmppServer();

        // States that this work is not expected on the thread with that name.
        assert (!Thread.currentThread().getName().equals("FusionHome.XmppService"));

        // RECONNECTING is chosen only when the previous status was WAITING_TO_RECONNECT, set by
        // the listener's reconnect callbacks or by an earlier failed reconnect here. Any other
        // status leads to CONNECTING.
        if (mStatus == WAITING_TO_RECONNECT) {
            updateStatus(RECONNECTING, "");
        } else {
            updateStatus(CONNECTING, "");
        }

        XMPPTCPConnection connection = null;
        // A stored connection that is no longer connected is reused, keeping its configuration and
        // any listeners already on it. A null field leads to building a new connection.
        if (mConnection != null && !mConnection.isConnected()) {
            connection = mConnection;
            // On failure the old connection stays in mConnection, so the next attempt retries that
            // same object.
            if (!connectAndAuth(connection, xmpp_server)) {
                Log.e(TAG, "initConnection: 3.connectAndAuth with old connection failed");
                if (mStatus == RECONNECTING) {
                    updateStatus(WAITING_TO_RECONNECT, "");
                } else {
                    updateStatus(DISCONNECTED, "");
                }
                return;
            }

        } else {
            try {
                Log.i(TAG, "initConnection() - createNewConnection start");
                connection = createNewConnection(xmpp_server);
                // The reply timeout is set before connecting, so it already covers login.
                connection.setPacketReplyTimeout(SMACK_PACKET_TIMEOUT);
                Log.i(TAG, "initConnection() - createNewConnection end");
            } catch (Exception e) {
                Log.e(TAG, "initConnection: 1.createNewConnection failed - " + e);
                updateStatus(DISCONNECTED, "");
                return;
            }

            Log.i(TAG, "initConnection - xmpp connect and login start");
            if (!connectAndAuth(connection, xmpp_server)) {
                Log.e(TAG, "initConnection: 2.connectAndAuth with new connection failed");
                // The failed new connection is disconnected and dropped, because it was never
                // stored in mConnection.
                connection.disconnect();
                if (mStatus == RECONNECTING) {
                    updateStatus(WAITING_TO_RECONNECT, "");
                } else {
                    // "Login failed" is shown for both connect and login failures, since
                    // connectAndAuth returns false for either.
                    updateStatus(DISCONNECTED, "Login failed");
                }
                Log.i(TAG, "initConnection - xmpp connection and login end");
                return;
            }
            Log.i(TAG, "initConnection - xmpp connection and login end");
        }

        if (mStatus == RECONNECTING) {
            Log.d(TAG, "initConnection: XMPP is reconnected, retried=" + mReconnectCount);
            mReconnectCount = 0;
        }

        Date now = new Date();
        // The %tF %tT format puts the ISO year-month-day date, two spaces, then
        // hours:minutes:seconds into the status label.
        updateStatus(CONNECTED, String.format("%tF  %tT", now, now));

        // Automatic reconnection is enabled only after a successful login; cleanupConnection
        // disables it again on stop.
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.enableAutomaticReconnection();

        PingManager pingManager = PingManager.getInstanceFor(connection);
        pingManager.setPingInterval(PING_INTERVAL);
        // Called last, so change listeners receive a connection that is logged in, has sent
        // presence and has listeners installed.
        xmppLoginCompleted(connection);

        Log.i(TAG, "initConnection - end");
    }

    /**
     * The order matters: mConnection must be set before clearOfflineMessages, which builds its
     * manager from the field rather than from the parameter.
     */
    private void xmppLoginCompleted(XMPPTCPConnection connection) {
        Log.d(TAG, "xmppLoginCompleted - start");

        mConnection = connection;

        clearOfflineMessages();

        // Needed because createNewConnection turns off Smack's automatic presence on login. It is
        // sent only after offline messages have been cleared.
        sendAvailablePresence(connection);

        registerXMPPListeners(connection);

        for (XmppConnectionChangeListener connectionChangeListener : mConnectionChangeListeners) {
            connectionChangeListener.newConnection(connection);
        }

        Log.d(TAG, "xmppLoginCompleted - end");
    }

    /**
     * Builds a fresh filter and stanza listener each time and attaches them to the connection
     * passed in, which is also stored in mConnection first.
     */
    private void registerXMPPListeners(XMPPTCPConnection connection) {
        mConnection = connection;

        Log.i(TAG, "registerXMPPListeners: isConnected=" + mConnection.isConnected()
                + " auth=" + mConnection.isAuthenticated() + " enc=" +
                mConnection.isSecureConnection() + " comp=" + mConnection.isUsingCompression());

        if (mConnectionListener == null) {
            mConnectionListener = new ConnectionListener() {
                public void connected(XMPPConnection connection) {
                    Log.i(TAG, "ConnectionListener: connected() - success");

                    // Both connected and authenticated call updateStatus(CONNECTED), so when the
                    // status is already CONNECTED they broadcast nothing.
                    updateStatus(CONNECTED, "");
                }

                public void authenticated(XMPPConnection connection, boolean resumed) {
                    Log.i(TAG, "ConnectionListener: authenticated() - success");

                    updateStatus(CONNECTED, "");
                }

                public void connectionClosed() {
                    /* Connection is closed due to logout.*/
                    Log.i(TAG, "(tid=" + Thread.currentThread().getId() + ") ConnectionListener: connectionClosed() - success (logout)");
                    // The current status is passed back as the request. During stop it is
                    // DISCONNECTING, which is a no-op. If it is still CONNECTED after a
                    // server-side close, the closed socket makes the request start a new connect.
                    xmppRequestStateChange(getConnectionStatus());
                }

                public void connectionClosedOnError(Exception e) {
                    // connection Closed due to error (e.g. no internet connection)
                    Log.i(TAG, "(tid=" + Thread.currentThread().getId() +
                            ") ConnectionListener: connectionClosedOnError() - failed (e.g. no internet connection)");
                    e.printStackTrace();
                    // Smack's reconnection manager reconnects this connection when it is enabled
                    if (!ReconnectionManager.getInstanceFor(mConnection).isAutomaticReconnectEnabled()) {
                        // When Smack's automatic reconnection is enabled it handles the reconnect
                        // itself. Otherwise the same connect path as a user request runs. The
                        // check uses the stored mConnection, not the connection that reported the
                        // error.
                        xmppRequestStateChange(CONNECTED);
                    }
                }

                @Override
                public void reconnectingIn(int seconds) {
                    // Smack may call this repeatedly while counting down; updateStatus's change
                    // check turns the repeats into a single broadcast.
                    Log.d(TAG, "reconnectingIn");
                    updateStatus(WAITING_TO_RECONNECT, "");
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Log.d(TAG, "reconnectionFailed");
                    updateStatus(WAITING_TO_RECONNECT, "");
                }

                @Override
                public void reconnectionSuccessful() {
                    Log.d(TAG, "reconnectionSuccessful");
                    updateStatus(CONNECTED, "");
                }
            };

            mConnection.addConnectionListener(mConnectionListener);
            Log.d(TAG, "registerXMPPListeners: mConnectionListener=" + mConnectionListener);
        }

        // Acceptance depends only on whether the stanza carries the custom extension. For error
        // stanzas the extension JSON is first extended with status "fail", error -1 and the error
        // condition, then logged. With no extension content the JSON is "", which JSONObject
        // rejects; the exception is printed and only the raw condition is logged.
        mFilter = new StanzaFilter() {
            public boolean accept(Stanza packet) {
                if (packet.getError() != null) {
                    String json = "";
                    Log.d(TAG, "Error in accept:" + packet.getError().getCondition().toString());
                    // getExtension by namespace returns the first matching extension. The cast
                    // relies on the provider registered in the constructor having built it.
                    EfhPacketExtension efhPacketExtension = (EfhPacketExtension) packet.getExtension(EFH_NAMESPACE);
                    if (efhPacketExtension != null && efhPacketExtension.getJson() != null) {
                        json = efhPacketExtension.getJson();
                    }
                    if (packet.getError() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            jsonObject.put("status", "fail");
                            jsonObject.put("error", -1);
                            jsonObject.put("description", packet.getError().getCondition());
                            json = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "processStanza: failed=" + packet.getFrom() + ", json=" + json);

                        Log.e(TAG, "processStanza: failed - type=" + packet.getError().getType()
                                + ", condition=" + packet.getError().getCondition());
                    }
                }
                Log.d(TAG, "mFilter:" + packet.getStanzaId());
                return packet.hasExtension(EFH_ELEMENT_NAME, EFH_NAMESPACE);
            }
        };

        // mConnection already points at the connection passed in, so the removal acts on that
        // connection.
        if (mEfhPacketListener != null) {
            mConnection.removeAsyncStanzaListener(mEfhPacketListener);
        }
        mEfhPacketListener = new StanzaListener() {
            public void processStanza(Stanza packet) {

                String from = packet.getFrom().asUnescapedString();
                String json = "";

                EfhPacketExtension efhPacketExtension = (EfhPacketExtension) packet.getExtension(EFH_NAMESPACE);
                if (efhPacketExtension != null && efhPacketExtension.getJson() != null) {
                    json = efhPacketExtension.getJson();
                }

                Log.d(TAG, "processPacket: from=" + from + ", json=" + json);

                // Hands the sender's unescaped address and the JSON on, with an empty string when
                // the extension has no content. Async listeners run on Smack's executor, not on
                // the thread that connected.
                XmppHelper.recv(mContext, from, json);
            }
        };

        mConnection.addAsyncStanzaListener(mEfhPacketListener, mFilter);
        Log.d(TAG, "registerXMPPListeners: mEfhPacketListener=" + mEfhPacketListener);
    }

    /**
     * Sends a plain available presence with no status text. A send failure is logged and does not
     * abort the login sequence.
     */
    private void sendAvailablePresence(XMPPTCPConnection connection) {
        Log.i(TAG, "Set status to available");
        try {
            Presence childPresence = new Presence(Presence.Type.available);
            connection.sendStanza(childPresence);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Log.e(TAG, "Failed to list Presence", e);
        }
    }

    private void clearOfflineMessages() {
        Log.d(TAG, "clearOfflineMessages - IN");
        // Built on mConnection, so it depends on xmppLoginCompleted having stored the connection
        // first.
        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(mConnection);
        try {
            //Check if the server supports retrieving offline messages
            if (!offlineMessageManager.supportsFlexibleRetrieval()) {
                // Without support for flexible offline message retrieval on the server, nothing is
                // fetched or deleted.
                Log.d(TAG, "Offline messages not supported");
                return;
            }

            //Retrieve the number of offline messages
            int num = offlineMessageManager.getMessageCount();
            // With messages present, each one is read only for logging, then deleteMessages
            // removes them all from the server so they are not handed over again. A zero count
            // skips both steps.
            if (num == 0) {
                Log.d(TAG, "No offline messages found on server");
            } else {
                //Retrieve the offline messages
                List<Message> msgs = offlineMessageManager.getMessages();
                for (Message msg : msgs) {
                    String fullJid = msg.getFrom().asUnescapedString();
                    String messageBody = msg.getBody();
                    if (messageBody != null) {
                        // Math.min keeps substring inside the body. A 12-character body is logged
                        // whole, and longer bodies are cut at 40 characters.
                        Log.d(TAG, "Retrieved offline message from " + fullJid +
                                " with content: " + messageBody.substring(0, Math.min(40, messageBody.length())));
                    }
                }

                //Delete offline messages that were received
                offlineMessageManager.deleteMessages();
            }
        } catch (XMPPException.XMPPErrorException | InterruptedException e) {
            Log.e(TAG, "clearOfflineMessagesError - XMPPException");
            e.printStackTrace();
        } catch (SmackException e) {
            Log.e(TAG, "clearOfflineMessagesError - SmackException");
            e.printStackTrace();
        }
        Log.d(TAG, "clearOfflineMessages - OUT");
    }


    /**
     * internal method to establish connection to XMPP server
     */
    private boolean connectAndAuth(XMPPTCPConnection connection, SettingsManager.XmppSettings xmppServer) {
        // Returns false on any exception from connect or login, and true when the connection is
        // authenticated after connect or after a successful login. It never throws, so callers
        // decide the status.
        Log.i(TAG, "connectAndAuth - start ");

        try {
            // connection timeout was set when creating the connection.
            Log.i(TAG, "connectAndAuth: connecting to " + connection.getServiceName());
            connection.connect();
            Log.i(TAG, "connectAndAuth: connected to " + connection.getServiceName());
        } catch (Exception e) {
            Log.w(TAG, "connectAndAuth: XMPP connect failed - " + e);
            if (e instanceof XMPPException) {
                Log.w(TAG, "connectAndAuth: XMPP connect failed because of stream error: " + e.getMessage());
            }
            Log.i(TAG, "connectAndAuth - connect end ");
            return false;
        }


        // Login is skipped when the connection already reports being authenticated right after
        // connect.
        if (connection.isAuthenticated()) {
            return true;
        }

        // login via username and password
        try {
            Log.i(TAG, "connectAndAuth: logging in with " + xmppServer.getLogin());
            connection.login(xmppServer.getLogin(), xmppServer.getPassword());
            Log.i(TAG, "connectAndAuth: logged in as " + connection.getUser());
        } catch (Exception e) {
            Log.e(TAG, "connectAndAuth: XMPP login failed - " + e);
            Log.i(TAG, "connectAndAuth - login end ");
            return false;
        }

        Log.i(TAG, "connectAndAuth - end");
        return true;
    }

    /**
     * Send a message to the given user
     *
     * @param recipient id of the message recipient
     * @param message   content of the message
     */
    public void send(String recipient, String message, Intent intent) {
        // The intent is only logged, and a null intent throws here before anything is sent.
        Log.i(TAG, "Message to " + recipient + ": " + message + " intent:" + intent.toString());

        try {
            JSONObject messageInJson = new JSONObject(message);
            String action = "" + messageInJson.getString("action");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // create a chat packet carrying the message as an extension element
            Message msg = new Message(JidCreate.from(recipient), Message.Type.chat);
            // The JSON travels inside the custom extension of a chat message with no body.
            // mConnection must be set by a successful login first, because a null field is not
            // checked here.
            EfhPacketExtension ext = new EfhPacketExtension(message);
            msg.addExtension(ext);

            // Send the packet
            mConnection.sendStanza(msg);
        } catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
            Log.e(TAG, "Failed to send message " + message + " to " + recipient);
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input is ignored. Input that is not JSON, or has no "action" string, throws
     * JSONException, which is printed, and nothing is broadcast.
     */
    public void recv(String from, String json) {
        if (json == null || json.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String command = jsonObject.getString("action");

            processSuccessResponse(from, command, json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the reply's action to a public broadcast action and the matching CamResponseHelper
     * parser. For example, {"action":"rotor_control"} becomes SET_ROTOR_CONTROL through
     * parseRotorControlResponse. video_streaming lets its parser choose the intent, and any other
     * command leaves the intent null, which is logged and not sent.
     */
    private void processSuccessResponse(String from, String command, String json) {
        Log.d(TAG, "processSuccessResponse: command=" + command);

        Intent intent = null;

        switch (command) {
            case "get_status":
                String action = "com.altara.FusionHome.public.action.XMPP.KEEP_ALIVE";
                intent = mCamResponseHelper.parseVideoKeepAliveResponse(action, json);
                break;
            case "get_motor_angle":
                action = "com.altara.FusionHome.public.action.XMPP.GET_ROTOR_ANGLE";
                intent = mCamResponseHelper.parseRotorAngleResponse(action, json);
                break;
            case "rotor_control":
                action = "com.altara.FusionHome.public.action.XMPP.SET_ROTOR_CONTROL";
                intent = mCamResponseHelper.parseRotorControlResponse(action, json);
                break;
            case "video_streaming":
                intent = mCamResponseHelper.parseIceStreamingResponse(json);
                break;
        }

        if (intent == null) {
            Log.e(TAG, "processSuccessResponse: intent is null, command=" + command);
        } else {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * The reply reaches mEfhPacketListener only if it passes mFilter, meaning it must carry the
     * custom extension. With no stored connection, the method does nothing.
     */
    public void sendPing(String to, String from) {
        Log.d(TAG, "sendPing: to=" + to + ", from=" + from);
        if (mConnection != null) {
            Ping ping = new Ping();
            try {
                ping.setTo(JidCreate.from(to));
                ping.setFrom(JidCreate.from(from));
                mConnection.sendStanzaWithResponseCallback(ping, mFilter, mEfhPacketListener);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Log.d(TAG, "sendPing: failed - NotConnectedException, mConnection=" + mConnection);
                e.printStackTrace();
            } catch (XmppStringprepException e) {
                Log.d(TAG, "sendPing: failed - XmppStringprepException, mConnection=" +
                        mConnection + " from:" + from + " to:" + to);
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the other overload, but the caller supplies the reply filter, success and exception
     * callbacks, and a timeout in milliseconds.
     */
    public void sendPing(String to, String from, StanzaFilter filter,
                         StanzaListener callback, ExceptionCallback exceptionCallback, long timeout) {
        Log.d(TAG, "sendPing: to=" + to + ", from=" + from);
        if (mConnection != null) {
            Ping ping = new Ping();
            try {
                ping.setTo(JidCreate.from(to));
                ping.setFrom(JidCreate.from(from));
                mConnection.sendStanzaWithResponseCallback(ping, filter, callback, exceptionCallback, timeout);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Log.d(TAG, "sendPing: failed - NotConnectedException, mConnection=" + mConnection);
                e.printStackTrace();
            } catch (XmppStringprepException e) {
                Log.d(TAG, "sendPing: failed - XmppStringprepException, mConnection=" +
                        mConnection + " from:" + from + " to:" + to);
                e.printStackTrace();
            }
        }
    }


    /**
     * Creates a new connection to the XMPP server
     */
    @SuppressLint("TrulyRandom")
    private XMPPTCPConnection createNewConnection(SettingsManager.XmppSettings xmppServer) throws XMPPException {
        Log.d(TAG, "(tid=" + Thread.currentThread().getId() + ") createNewConnection - IN");

        Log.d(TAG, "createNewConnection: server=" + xmppServer.getHost() + ":" + xmppServer.getPort() +
                ", service=" + xmppServer.getService() +
                (xmppServer.isSecure() ? " (secure)" : " (insecure)")
        );

        XMPPTCPConnectionConfiguration.Builder conf = null;

        try {
            // An SSLContext initialised with null key and trust managers uses the platform
            // defaults, and is passed to the connection as its custom context.
            if (xmppServer.isSecure()) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());

                conf = XMPPTCPConnectionConfiguration.builder()
                        .setHost(xmppServer.getHost())
                        .setPort(xmppServer.getPort())
                        .setXmppDomain(xmppServer.getService())
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                        .setCustomSSLContext(sc);

                // DIGEST-MD5 authentication mechanism
                SASLAuthentication.registerSASLMechanism(new SASLDigestMD5Mechanism());

            } else {
                // This branch also requires TLS. The branches differ only in the custom SSLContext
                // and in which SASL mechanism is registered. SASLAuthentication registration is
                // global, so after connecting both ways both mechanisms stay registered.
                conf = XMPPTCPConnectionConfiguration.builder()
                        .setHost(xmppServer.getHost())
                        .setPort(xmppServer.getPort())
                        .setXmppDomain(xmppServer.getService())
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required);

                // Plain authentication mechanism, inside the required TLS
                SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
            }
        } catch (XmppStringprepException | NoSuchAlgorithmException | KeyManagementException e1) {
            // Wrapped as unchecked so that initConnection's catch turns it into a DISCONNECTED
            // status.
            throw new IllegalStateException(e1);
        }

        // Enable stream compression
        conf.setCompressionEnabled(true);

        // Not use send presence mode
        conf.setSendPresence(false);

        // Debug Mode
        conf.setDebuggerEnabled(true);

        // Connect timeout in milliseconds
        conf.setConnectTimeout(10000);

        // Compression is used only if the server offers it. Automatic presence is off because
        // xmppLoginCompleted sends it. The 10000 ms connect timeout bounds connect() in
        // connectAndAuth.
        return new XMPPTCPConnection(conf.build());
    }

    /**
     * Listeners are only added, never removed, and are called from xmppLoginCompleted.
     */
    public void registerConnectionChangeListener(XmppConnectionChangeListener connListener) {
        mConnectionChangeListeners.add(connListener);
    }

    public int getConnectionStatus() {
        return mStatus;
    }

    public String getConnectionStatusAction() {
        return mStatusAction;
    }

    /**
     * Both getters return false when no connection has been stored yet.
     */
    public boolean getTLSStatus() {
        return mConnection != null && mConnection.isSecureConnection();
    }

    public boolean getCompressionStatus() {
        return mConnection != null && mConnection.isUsingCompression();
    }

    /**
     * Are we currently connected?
     */
    boolean isConnected() {
        // Needs both a live socket and CONNECTED status. For example, while the status is
        // WAITING_TO_RECONNECT this is false even if the socket has already come back.
        return isXmppConnected() && mStatus == CONNECTED;
    }

    boolean isXmppConnected() {
        return mConnection != null && mConnection.isConnected();
    }

    /**
     * Values with no label, such as 0, give "??".
     */
    public static String statusAsString(int status) {
        String res = "??";
        switch (status) {
            case DISCONNECTED:
                res = "Disconnected";
                break;
            case CONNECTING:
                res = "Connecting";
                break;
            case CONNECTED:
                res = "Connected";
                break;
            case DISCONNECTING:
                res = "Disconnecting";
                break;
            case WAITING_TO_CONNECT:
                res = "Waiting_to_connect";
                break;
            case WAITING_FOR_NETWORK:
                res = "Waiting_for_network";
                break;
            case WAITING_TO_RECONNECT:
                res = "Waiting_to_reconnect";
                break;
            case RECONNECTING:
                res = "Reconnecting";
                break;
        }
        return res;
    }

    public String statusString() {
        return statusAsString(mStatus);
    }

    /**
     * An inner class, so each instance refers to the manager. The constructor's provider creates
     * instances on parse, and send creates them for outgoing messages.
     */
    class EfhPacketExtension extends DefaultExtensionElement {

        String json;

        public EfhPacketExtension(String json) {
            super(EFH_ELEMENT_NAME, EFH_NAMESPACE);
            this.json = json;
        }

        public String getJson() {
            return json;
        }

        /**
         * Escaping the JSON as XML text keeps quotes and ampersands intact, so nextText on the
         * receiving side returns the original string.
         */
        public String toXML() {
            return String.format("<%s xmlns=\"%s\">%s</%s>", EFH_ELEMENT_NAME, EFH_NAMESPACE,
                    StringUtils.escapeForXmlText(json), EFH_ELEMENT_NAME);
        }

        /**
         * Wraps this extension in a message element. The stanza's language, id, to and from are
         * added as attributes only when present, with the addresses escaped.
         */
        public Stanza toPacket() {
            return new Stanza() {
                public String toString() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Message Stanza [");
                    logCommonAttributes(sb);
                    sb.append(']');
                    return sb.toString();
                }

                public XmlStringBuilder toXML() {
                    XmlStringBuilder xml = new XmlStringBuilder();
                    xml.append("<message");
                    // An xmlns attribute is written only when a value under that key has been set
                    // on the extension.
                    if (EfhPacketExtension.this.getValue("xmlns") != null) {
                        xml.append(" xmlns=\"").append(EfhPacketExtension.this.getValue("xmlns")).append("\"");
                    }
                    if (getLanguage() != null) {
                        xml.append(" xml:lang=\"").append(getLanguage()).append("\"");
                    }
                    if (getStanzaId() != null) {
                        xml.append(" id=\"").append(getStanzaId()).append("\"");
                    }
                    if (getTo() != null) {
                        xml.append(" to=\"").append(StringUtils.escapeForXml(getTo())).append("\"");
                    }
                    if (getFrom() != null) {
                        xml.append(" from=\"").append(StringUtils.escapeForXml(getFrom())).append("\"");
                    }

                    xml.append(">");
                    xml.append(EfhPacketExtension.this.toXML());
                    xml.append("</message>");
                    return xml;
                }
            };
        }
    }

}
