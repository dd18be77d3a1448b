/*
 * Runs XMPP work on one background HandlerThread, so code on any thread can queue requests through
 * static methods. onCreate starts the thread and publishes its handler in a static field, and
 * sendToServiceHandler and its delayed form post Intents to that handler. The handler creates the
 * shared XmppManager on the first message. It then routes connect, disconnect and reconnect to
 * onHandleIntentConnection, and send, receive and ping to onHandleIntentMessage. Queuing therefore
 * needs onCreate to have run; onDestroy clears the handler, quits the looper and disconnects the
 * manager in the background. Bound clients reach the instance through LocalBinder to read
 * connection status.
 */
package com.altara.FusionHome.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * XMPP service that wraps the XmppManager and exposes it as a service that can
 * be bound to. Incoming intents are handled on a dedicated handler thread.
 */
public class XmppService extends Service {
    public static final String TAG = "XmppService";
    public static final String SERVICE_THREAD_NAME = "FusionHome.XmppService";
    /**
     * ServiceHandler acts only on connect, reconnect, disconnect, send, message-received and
     * send-ping. Any other action that reaches the handler only triggers manager setup.
     */
    public static final String ACTION_CONNECT = "com.altara.FusionHome.xmpp.action.CONNECT";
    public static final String ACTION_RECONNECT = "com.altara.FusionHome.xmpp.action.RECONNECT";
    public static final String ACTION_DISCONNECT = "com.altara.FusionHome.xmpp.action.DISCONNECT";
    public static final String ACTION_NETWORK_STATUS_CHANGED = "com.altara.FusionHome.xmpp.action.NETWORK_STATUS_CHANGED";
    public static final String ACTION_SEND = "com.altara.FusionHome.xmpp.action.SEND";
    public static final String ACTION_XMPP_MESSAGE_RECEIVED = "com.altara.FusionHome.xmpp.action.XMPP.MESSAGE_RECEIVED";
    public static final String ACTION_XMPP_CONNECTION_CHANGED = "com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED";
    public static final String ACTION_XMPP_RELAY_STARTED = "com.altara.FusionHome.xmpp.action.XMPP.RELAY_STARTED";
    public static final String ACTION_XMPP_RELAY_STOPPED = "com.altara.FusionHome.xmpp.action.XMPP.RELAY_STOPPED";
    public static final String ACTION_SEND_PING = "com.altara.FusionHome.xmpp.action.SEND_PING";
    public static final String ACTION_XMPP_PRESENCE_CHANGED = "com.altara.FusionHome.xmpp.action.XMPP.PRESENCE_CHANGED";
    public static final String ACTION_XMPP_CAM_UPDATED = "com.altara.FusionHome.xmpp.action.XMPP.CAM_UPDATED";
    public static final String ACTION_XMPP_RECORDINGS_UPDATED = "com.altara.FusionHome.xmpp.action.XMPP.RECORDINGS_UPDATED";
    public static final String ACTION_PUBLIC_START_STREAMING = "com.altara.FusionHome.public.action.XMPP.START_STREAMING";
    public static final String ACTION_PUBLIC_STOP_STREAMING = "com.altara.FusionHome.public.action.XMPP.STOP_STREAMING";
    public static final String ACTION_PUBLIC_GET_ROTOR_ANGLE = "com.altara.FusionHome.public.action.XMPP.GET_ROTOR_ANGLE";
    public static final String ACTION_PUBLIC_SET_ROTOR_CONTROL = "com.altara.FusionHome.public.action.XMPP.SET_ROTOR_CONTROL";
    public static final String ACTION_PUBLIC_KEEP_ALIVE = "com.altara.FusionHome.public.action.XMPP.KEEP_ALIVE";
    public static final String ACTION_XMPP_PUSH_TO_TALK = "com.altara.FusionHome.xmpp.action.XMPP.PUSH_TO_TALK";
    public static final String ACTION_XMPP_NETWORK_TESTING = "com.altara.FusionHome.xmpp.action.XMPP.NETWORK_TESTING";

    public static final String ACTION_XMPP_AUDIO_UPLOADED = "com.altara.FusionHome.xmpp.action.XMPP.AUDIO_UPLOADED";

    public static final int ERR_CODE_PUBLIC_FAILED = 25;
    public static final int ERR_CODE_PUBLIC_TIMEOUT = 26;
    public static final int ERR_CODE_PUBLIC_ERROR = 27;
    public static final int ERR_CODE_PUBLIC_INVALID_SESSION = 28;

    public static final String ERR_MSG_PUBLIC_FAILED = "Public request failed";
    public static final String ERR_MSG_PUBLIC_TIMEOUT = "Public request timeout";
    public static final String ERR_MSG_PUBLIC_ERROR = "Public request error";

    /**
     * Written on the thread that runs onCreate and onDestroy, and read by static senders on any
     * thread; volatile makes each new value visible to those readers without locking.
     */
    private static volatile ServiceHandler sServiceHandler;
    private static volatile Looper sServiceLooper;

    /**
     * Id of the HandlerThread started in onCreate. Both onHandleIntent methods compare it with the
     * current thread and throw IllegalThreadStateException on a mismatch, so the manager calls
     * they make stay on that one thread.
     */
    private long mHandlerThreadId;
    /**
     * Created lazily on the first handled message and cleared by onDestroy, which hands it to its
     * disconnect task.
     */
    private static XmppManager sXmppMgr;

    // flag for isRunning
    public static boolean IsRunning = false;
    static Thread sThread = null;
    static boolean sIsConnecting = false;
    static boolean sIsDisconnecting = false;

    // ref to the binder
    private final IBinder mBinder = new LocalBinder();

    /**
     * Returned by onBind, so a client in the same process can get this instance and call its
     * status methods directly.
     */
    public class LocalBinder extends Binder {
        public XmppService getService() {
            return XmppService.this;
        }
    }
    
    /**
     * Non-static so it can call the service's private methods. Every message it handles runs on
     * the looper passed in from onCreate.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The manager is created here rather than in onCreate, so it exists only once a first
            // request arrives. After onDestroy has cleared it, it is created again by the next
            // instance's first message.
            if (sXmppMgr == null) {
                Log.d(TAG, "XmppHandler handleMessage: sXmppManager is null");
                setupXmppManager();
            }
            // msg.obj must hold an Intent with a non-null action, as the send methods below put
            // there; msg.arg1 is not read.
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            if (action.equals(ACTION_CONNECT) || action.equals(ACTION_DISCONNECT) || action.equals(ACTION_RECONNECT)) {
                onHandleIntentConnection(intent);
            } else if (action.equals(ACTION_SEND) || action.equals(ACTION_XMPP_MESSAGE_RECEIVED) || action.equals(ACTION_SEND_PING)) {
                onHandleIntentMessage(intent);
            }
        }
    }

    private void setupXmppManager() {
        sXmppMgr = XmppManager.getInstance(this);
        Log.d(TAG, "setupXmppManager: sXmppManager="+sXmppMgr);
    }

    private void onHandleIntentConnection(Intent intent) {
        long threadId = Thread.currentThread().getId();
        if (threadId != mHandlerThreadId) {
            throw new IllegalThreadStateException();
        }
        String action = intent.getAction();
        // The status is only logged. Each requested state is passed to the manager whatever the
        // current state is, and the call does not wait for that state to be reached.
        int connectionStatus = getConnectionStatus();

        Log.i(TAG, "Handling action '" + action + "' while in state " + XmppManager.statusAsString(connectionStatus));

        if (action.equals(ACTION_CONNECT)) {
            sXmppMgr.xmppRequestStateChange(XmppManager.CONNECTED);
        } else if (action.equals(ACTION_DISCONNECT)) {
            sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
        } else if (action.equals(ACTION_RECONNECT)) {
            sXmppMgr.xmppRequestStateChange(XmppManager.WAITING_TO_RECONNECT);
        } else {
            Log.w(TAG, "Unexpected intent: " + action);
        }
    }

    private void onHandleIntentMessage(Intent intent) {
        long threadId = Thread.currentThread().getId();
        if (threadId != mHandlerThreadId) {
            throw new IllegalThreadStateException();
        }
        String action = intent.getAction();
        int connectionStatus = getConnectionStatus();
        Log.i(TAG, "Handling action '" + action + "' while in state " + XmppManager.statusAsString(connectionStatus));

        // Not being connected is only logged; the request is still handed to the manager.
        if (connectionStatus != XmppManager.CONNECTED) {
            Log.i(TAG, "Not connected.");
        }

        if (action.equals(ACTION_SEND)) {
            String msg = intent.getStringExtra("msg");
            String to = intent.getStringExtra("to");
            Log.i(TAG, "Send msg to " + to + ":" + msg);
            // The original Intent goes along, so the manager can read its extras as well.
            sXmppMgr.send(to, msg, intent);
        } else if (action.equals(ACTION_XMPP_MESSAGE_RECEIVED)) {
            // XmppHelper.recv always puts "from" and "msg", so getExtras is non-null for intents
            // queued that way.
            Log.d(TAG, "XMPP MESSAGE RECEIVED, intent = " + intent.getExtras().toString());
            String msg = intent.getStringExtra("msg");
            String from = intent.getStringExtra("from");
            Log.i(TAG, "Received msg from " + from + ":" + msg);
            sXmppMgr.recv(from, msg);
        } else if (action.equals(ACTION_SEND_PING)) {
            String to = intent.getStringExtra("to");
            String from = intent.getStringExtra("from");
            Log.d(TAG, "Send ping to " + to + " from " + from);
            sXmppMgr.sendPing(to, from);
        } else {
            Log.w(TAG, "Unexpected intent: " + action);
        }
        Log.i(TAG, "handled action '" + action + "' - state now: " + sXmppMgr.statusString());
    }

    @Override
    public void onCreate() {
        // Call the parent constructor first
        super.onCreate();
        /*
         * Need to create the background thread and handler for handling
         * incoming Intents.
         */
        HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME);
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        thread.start();
        mHandlerThreadId = thread.getId(); // save my id

        // Get the HandlerThread's Looper and use it for our Handler
        sServiceLooper = thread.getLooper();
        // From here on the static send methods queue messages instead of returning false.
        sServiceHandler = new ServiceHandler(sServiceLooper);

        Log.i(TAG, "onCreate(): service thread created - IsRunning is set to true");
        // default to running
        IsRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId rides in msg.arg1. START_STICKY asks the system to recreate the service if its
        // process is killed; that restart passes a null Intent, which carries no request.
        if (intent != null) {
            Log.i(TAG, "onStartCommand(): Intent " + intent.getAction());
            sendToServiceHandler(startId, intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy(): IsRunning is set to false");
        IsRunning = false;
        // free xmpp manager
        if (sXmppMgr != null) {
            // The disconnect request runs in an AsyncTask so onDestroy does not wait for it. The
            // manager reference is cleared here, before a new service can set it again.
            final XmppManager xmppMgr = sXmppMgr;
            sXmppMgr = null;
            AsyncTask<Void, Void, String> disconnectTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... arg0) {
                    xmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
                    return "done";
                }

            };
            // doInBackground ignores its arguments; the three nulls only fill the varargs
            // parameter.
            disconnectTask.execute(null, null, null);
        }
        // terminate the service looper and thread; sends from now on return false
        sServiceHandler = null;
        // Looper.quit ends the loop without processing messages still queued, so pending requests,
        // including delayed connects, are dropped. sServiceLooper still refers to the quit looper.
        sServiceLooper.quit();
        // call parent
        super.onDestroy();
        Log.i(TAG, "onDestroy(): service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // bind to the Local Binder and return it
        return mBinder;
    }

    /**
     * Null before the first onCreate. After onDestroy it still returns the looper that was quit.
     */
    public static Looper getServiceLooper() {
        return sServiceLooper;
    }

    /**
     * Returns false, after logging, when onCreate has not run yet or onDestroy has run. The Intent
     * is queued behind any earlier ones.
     */
    public static boolean sendToServiceHandler(int startId, Intent intent) {
        // read once: onDestroy may clear the field meanwhile
        ServiceHandler handler = sServiceHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
            return true;
        } else {
            Log.w(TAG, "sendToServiceHandler() called with " + intent.getAction() + " when service handler is null");
            return false;
        }
    }

    /**
     * Posts with startId 0; the handler never reads it.
     */
    public static boolean sendToServiceHandler(Intent intent) {
        return sendToServiceHandler(0, intent);
    }

    public static boolean sendToServiceHandlerDelayed(Intent intent, long delayMillis) {
        return sendToServiceHandlerDelayed(0, intent, delayMillis);
    }

    /**
     * delayMillis counts from now, and Handler treats a negative delay as zero. The null check
     * happens only at posting time, so a message posted before onDestroy is dropped when the
     * looper quits.
     */
    public static boolean sendToServiceHandlerDelayed(int startId, Intent intent, long delayMillis) {
        ServiceHandler handler = sServiceHandler;
        if (handler != null) {
            Log.d(TAG, "sendToServiceHandlerDelayed: action=" + intent.getAction());
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessageDelayed(msg, delayMillis);
            return true;
        } else {
            Log.w(TAG, "sendToServiceHandlerDelayed() called with " + intent.getAction() + " when service handler is null");
            return false;
        }
    }

    /**
     * Does nothing before a first request has created the manager, or after onDestroy has cleared
     * it.
     */
    public void updateBuddies() {
        if (sXmppMgr != null) {
            XmppBuddies.getInstance(this).retrieveFriendList();
        }
    }

    /**
     * Reports DISCONNECTED both before the handler's first message and after onDestroy, because
     * both leave sXmppMgr null.
     */
    public int getConnectionStatus() {
        if (sXmppMgr == null) {
            // Not initialized, just report disconnected
            return XmppManager.DISCONNECTED;
        }

        return sXmppMgr.getConnectionStatus();
    }

    public String getConnectionStatusAction() {
        if (sXmppMgr == null) {
            // Not initialized, report no action
            return "";
        }

        return sXmppMgr.getConnectionStatusAction();
    }

    public String getConnectionStatusStr() {
        if (sXmppMgr == null) {
            // Not initialized, just report disconnected
            return "Disconnected";
        }

        return sXmppMgr.statusString();
    }

    /**
     * Returns false in the same cases where getConnectionStatus reports DISCONNECTED for lack of a
     * manager.
     */
    public boolean isConnected() {
        if (sXmppMgr == null)
            return false;
        return sXmppMgr.isConnected();
    }
}
