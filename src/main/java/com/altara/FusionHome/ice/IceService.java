/*
 * Hosts IceManager on a dedicated HandlerThread, so ICE requests run one at a time off the main
 * thread. Callers use the static getLocalCandidate, addRemoteCandidate and stopIce, which wrap
 * each request in an Intent and post it to the shared handler. Results come back as the local
 * broadcasts IceManager sends with the ACTION and ERR constants defined here. A request made while
 * no handler exists is stored and can be replayed later by checkSubmittedMessage.
 */
package com.altara.FusionHome.ice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.DatagramSocket;

/**
 * In charge of ICE processing for STUN, TURN, and UDP communication
 */
public class IceService extends Service {
    private static final String TAG = "IceService";

    public static final String SERVICE_THREAD_NAME = "FusionHome.IceServiceThread";

    // Action for getting local ICE candidate information
    public final static String ACTION_ICE_GET_LOCAL = "com.altara.FusionHome.ice.action.GET_LOCAL";
    // Action for adding remote peer ICE candidate information to start ICE processing
    public final static String ACTION_ICE_ADD_REMOTE = "com.altara.FusionHome.ice.action.ADD_REMOTE";
    // Action for stopping ICE processing and communication
    public final static String ACTION_ICE_STOP_COMM = "com.altara.FusionHome.ice.action.STOP_COMM";
    // Event/Action for broadcasting ICE communication status
    public final static String ACTION_ICE_CHECK_COMM = "com.altara.FusionHome.ice.action.CHECK_COMM";
    // Event/Action for broadcasting ICE processing failed
    public final static String ACTION_ICE_PROC_FAILED = "com.altara.FusionHome.ice.action.PROC_FAILED";

    // Error ICE processing failed
    public final static int ERR_ICE_PROC_FAILED = 341;
    // Error ICE processing timeout
    public final static int ERR_ICE_TIMEOUT    = 342;
    // Error no local ICE candidate
    public final static int ERR_ICE_NO_LOCAL    = 343;
    // Error no remote ICE candidate
    public final static int ERR_ICE_NO_REMOTE   = 344;

    private static Thread        sIceThread = null;
    /**
     * Obtained lazily on the handler thread at the first message, so requests posted here reach
     * IceManager on that thread.
     */
    private static IceManager    sIceManager = null;
    /**
     * volatile because onCreate sets and onDestroy clears the handler on the main thread, while
     * the static senders may read it from any thread.
     */
    private static volatile IceHandler sIceHandler = null;
    private static volatile Looper sIceLooper;
    private        long          mIceThreadId;
    private final  IBinder       mBinder = new IceBinder();

    /**
     * Set when a request arrives before onCreate. checkSubmittedMessage then replays that request,
     * kept in sSubmittedIntent.
     */
    private static boolean sIsSubmitted = false;
    /**
     * Only the most recent early request is kept; a second one replaces the first.
     */
    private static Intent sSubmittedIntent;
    private static boolean sIsBound = false;

    public class IceBinder extends Binder {
        public IceService getService() {
            return IceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() - IN");

        // Create a thread and a looper running on it
        HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME);
        // getLooper waits until the thread's looper is prepared, so the handler can be built right
        // after start.
        thread.start();
        mIceThreadId = thread.getId();

        sIceLooper = thread.getLooper();
        sIceHandler = new IceHandler(sIceLooper);
        sIsBound = true;

        Log.i(TAG, "onCreate() - OUT: new IceHandler=" + sIceHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy() - IN");

        // Quit safely only available from API level 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely lets messages already due finish before the looper stops, while quit
            // drops every pending one.
            sIceLooper.quitSafely();

        } else {
            sIceLooper.quit();
        }
        // With the handler cleared, later sendMessage calls store their intent instead of posting
        // it.
        sIceHandler = null;

        Log.d(TAG, "onDestroy() - OUT");
    }

    /**
     * Replays the stored request through sendMessage and clears the flag; with nothing stored it
     * does nothing.
     */
    public static void checkSubmittedMessage() {
        if (sIsSubmitted) {
            Log.d(TAG, "checkSubmittedMessage: resend message");
            sendMessage(0, sSubmittedIntent);

            sIsSubmitted = false;
        }
    }

    /**
     * Each request method returns false when the request was stored rather than posted.
     */
    public static boolean getLocalCandidate() {
        Intent getLocal = new Intent(ACTION_ICE_GET_LOCAL);
        return sendMessage(0, getLocal);
    }

    public static boolean addRemoteCandidate(String aCred) {
        Intent addRemote = new Intent(ACTION_ICE_ADD_REMOTE);
        addRemote.putExtra("credential", aCred);
        return sendMessage(0, addRemote);
    }

    public static boolean stopIce() {
        Intent stopComm = new Intent(ACTION_ICE_STOP_COMM);
        return sendMessage(0, stopComm);
    }

    private class IceHandler extends Handler {
        public IceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (sIceManager == null) {
                Log.d(TAG, "handleMessage: sIceManager is null");
                sIceManager = IceManager.getInstance(IceService.this);
            }
            // msg.obj holds the Intent given to sendMessage; arg1 is set but not read here.
            Intent intent = (Intent) msg.obj;

            String action = intent.getAction();

            Log.d(TAG, "handleMessage: action=" + action);

            // Actions other than these three are ignored.
            if (action.equals(ACTION_ICE_GET_LOCAL)) {
                sIceManager.getLocalCandidate();
            }
            else if (action.equals(ACTION_ICE_ADD_REMOTE)) {
                String addr = intent.getStringExtra("credential");

                sIceManager.addRemoteCandidate(addr);
            }
            else if (action.equals(ACTION_ICE_STOP_COMM)) {
                sIceManager.stopCommunication();
            }
        }
    }

    /**
     * Returns the socket published by IceManager's listener, which is null until a session
     * completes.
     */
    public static DatagramSocket getIceSocket() {
        return sIceManager.getIceSocket();
    }

    public static boolean sendMessage(int what, Intent intent) {
        boolean ret = true;
        // read once: onDestroy may clear the field meanwhile
        IceHandler handler = sIceHandler;

        // The handler queues messages in order on its thread, so requests run in the order they
        // are sent.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = what;
            msg.obj  = intent;
            handler.sendMessage(msg);

        }
        else {
            Log.d(TAG, "sendMessage: sIceHandler is null, action=" + intent.getAction());
            sIsSubmitted = true;
            sSubmittedIntent = intent;
            ret = false;
        }
        return ret;
    }
}
