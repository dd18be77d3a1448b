/*
 * Builds requests for the XMPP service and queues them on that service's handler thread, through
 * static methods that any code holding a Context can call. Each method either wraps its arguments
 * in an Intent carrying one of XmppService's action strings, or first builds a JSON command and
 * passes it to send. send addresses the command either to a camera's XMPP id or to the account
 * held in g_middleman. Nothing is transmitted here: each request that gets queued goes through
 * XmppService.sendToServiceHandler or its delayed form, so it fails while the service's handler is
 * null.
 */
package com.altara.FusionHome.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altara.FusionHome.cam.CamRequestHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppHelper {
    public static final String TAG = "XmppHelper";
    /**
     * Default recipient for the JSON commands that take no camera XMPP id; g_middleman starts with
     * this value.
     */
    public static final String MIDDLEMAN = "middleman@xmpp-host.example";

    /**
     * Mutable and unsynchronized. requestCamId, requestRecordingsList, startRelay, stopRelay and
     * audioUploaded read it at call time, so a change made through setMiddleman affects only later
     * requests.
     */
    public static String g_middleman = MIDDLEMAN;

    public static void setMiddleman(String newName)
    {
        g_middleman = newName;
        return;
    }

    /**
     * Returns the result of queuing, not of delivery: true means the Intent reached the service
     * handler's queue. There ACTION_SEND is later handed to the manager together with this Intent.
     */
    public static boolean send(Context ctx, String to, String msg) {
        Intent i = new Intent(XmppService.ACTION_SEND);
        i.setClass(ctx, XmppService.class);
        i.putExtra("to", to);
        i.putExtra("msg", msg);
        return XmppService.sendToServiceHandler(i);
    }

    /**
     * Feeds an incoming message into the same queue as outgoing ones, so the manager's recv runs
     * on the service thread in order after any sends queued before it.
     */
    public static boolean recv(Context ctx, String from, String msg) {
        Intent i = new Intent(XmppService.ACTION_XMPP_MESSAGE_RECEIVED);
        i.setClass(ctx, XmppService.class);
        i.putExtra("from", from);
        i.putExtra("msg", msg);
        return XmppService.sendToServiceHandler(i);
    }

    public static boolean sendPing(Context ctx, String to, String from) {
        Intent i = new Intent(XmppService.ACTION_SEND_PING);
        i.setClass(ctx, XmppService.class);
        i.putExtra("to", to);
        i.putExtra("from", from);
        return XmppService.sendToServiceHandler(i);
    }

    public static boolean connect(Context ctx) {
        return sendAction(ctx, XmppService.ACTION_CONNECT);
    }

    public static boolean disconnect(Context ctx) {
        return sendAction(ctx, XmppService.ACTION_DISCONNECT);
    }

    /**
     * delay is in milliseconds, as passed on to Handler.sendMessageDelayed. For example, 5000
     * queues the connect request about five seconds later, and it is handled only if the service's
     * looper is still running then.
     */
    public static boolean connectDelayed(Context ctx, long delay) {
        return sendDelayedAction(ctx, XmppService.ACTION_CONNECT, delay);
    }

    /**
     * The Intent carries only the action. The service handler acts on connect, disconnect and
     * reconnect, and does nothing further for other bare actions.
     */
    public static boolean sendAction(Context ctx, String action) {
        Intent i = new Intent(action);
        i.setClass(ctx, XmppService.class);
        return XmppService.sendToServiceHandler(i);
    }

    public static boolean sendDelayedAction(Context ctx, String action, long delay) {
        Intent i = new Intent(action);
        i.setClass(ctx, XmppService.class);
        return XmppService.sendToServiceHandlerDelayed(i, delay);
    }

    public static boolean requestCamId(Context ctx) {
        // sent becomes true once send returns without throwing; the boolean that send returns is
        // not consulted. So false here means an exception was caught and logged.
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "get_cam_ids");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, g_middleman, jobj.toString());
            sent = true;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to request cam ids" + ex);
        }
        return sent;
    }

    public static boolean requestRecordingsList(Context ctx){
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "get_rec_list");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, g_middleman, jobj.toString());
            sent = true;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to request recording lists" + ex);
        }
        return sent;
    }

    /**
     * A full address is reduced to its upper-cased user part, e.g. "ab12cd@host" becomes "AB12CD";
     * an id without '@' is sent unchanged, case included. A null cam_id throws at indexOf, which
     * the outer catch logs, and the method returns false.
     */
    public static boolean startRelay(Context ctx, String cam_id) {
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "start_relay");
                int ch = cam_id.indexOf('@');
                if (ch >= 0)
                    cam_id = cam_id.substring(0, ch).toUpperCase(Locale.US);
                jobj.put("cam_id", cam_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, g_middleman, jobj.toString());
            sent = true;
        } catch (Exception ex) {
            Log.w("Failed to start relay", ex);
        }
        return sent;
    }

    /**
     * Same cam_id reduction and error handling as startRelay, with the action "stop_relay".
     */
    public static boolean stopRelay(Context ctx, String cam_id) {
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "stop_relay");
                int ch = cam_id.indexOf('@');
                if (ch >= 0)
                    cam_id = cam_id.substring(0, ch).toUpperCase(Locale.US);
                jobj.put("cam_id", cam_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, g_middleman, jobj.toString());
            sent = true;
        } catch (Exception ex) {
            Log.w("Failed to start relay", ex);
        }
        return sent;
    }

    /**
     * Unlike the JSON builders above, this sends straight to the camera's xmpp_id rather than to
     * g_middleman. It returns false without queuing when CamRequestHelper yields no parameter
     * string, and otherwise returns send's own result. The start form passes true and a null
     * session.
     */
    public static boolean startIceStreaming(Context ctx, String xmpp_id, String password, String key, boolean connectivity_check) {
        String param = CamRequestHelper.getIceStreamingParamStatic(true, null, password, key, connectivity_check);
        if (param == null) {
            return false;
        }
        return XmppHelper.send(ctx, xmpp_id, param);
    }

    public static boolean stopIceStreaming(Context ctx, String xmpp_id, String session, String password, String key,
                                           boolean connectivity_check) {
        // false selects the stop form, which carries the session of the stream being ended.
        String param = CamRequestHelper.getIceStreamingParamStatic(false, session, password, key, connectivity_check);
        if (param == null) {
            return false;
        }
        return XmppHelper.send(ctx, xmpp_id, param);
    }

    public static boolean keepAlive(Context ctx, String xmpp_id, String session, String password) {
        String param = CamRequestHelper.getKeepAliveParamStatic(session, password);
        if (param == null) {
            return false;
        }
        return XmppHelper.send(ctx, xmpp_id, param);
    }

    public static boolean getRotorAngle(Context ctx, String xmpp_id, String password) {
        String param = CamRequestHelper.getRotorAngleParamStatic(password);
        if (param == null) {
            return false;
        }
        return XmppHelper.send(ctx, xmpp_id, param);
    }

    public static boolean setRotorControl(Context ctx, String xmpp_id, String password, boolean is_move, int move_pan, int tilt, int zoom) {
        String param = CamRequestHelper.getRotorControlParamStatic(password, is_move, move_pan, tilt, zoom);
        if (param == null) {
            return false;
        }
        return XmppHelper.send(ctx, xmpp_id, param);
    }

    public static boolean panCalibration(Context ctx, String xmpp_id, String password, int pan_value, int preset) {
        String param = CamRequestHelper.getPanHomeParamStatic(password, pan_value, preset);
        if (param == null) {
            return false;
        }
        return XmppHelper.send(ctx, xmpp_id, param);
    }

    /**
     * The nested object is stored under the key named by method itself. Only "p2p_ice" fills it,
     * with key, num_packets_tx (stored under "bitrate") and duration; any other method gets an
     * empty object. A null method throws at method.equals, and the outer catch makes the method
     * return false.
     */
    public static boolean startNetworkTesting(Context ctx, String xmpp_id, String method, String password, String key,
                                              int num_packets_tx, int duration) {
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "network_test");
                jobj.put("password", password);
                jobj.put("streaming_type", method);

                JSONObject jo = new JSONObject();
                if (method.equals("p2p_ice")) {
                    jo.put("credential", key);
                    jo.put("bitrate", num_packets_tx);
                    jo.put("duration", duration);
                }
                jobj.put(method, jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, xmpp_id, jobj.toString());
            sent = true;
        }
        catch (Exception e) {
            Log.w(TAG, "startNetworkTest: failed - " + e);
        }
        return sent;
    }

    /**
     * Sent directly to the camera's xmpp_id, with password and session in the same JSON object as
     * the uploaded audio's url and duration.
     */
    public static boolean notifyAudioUploaded(Context ctx, String xmpp_id, String session, String password, String url,
                                              double duration) {
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "push_to_talk");
                jobj.put("password", password);
                jobj.put("session", session);
                jobj.put("url", url);
                jobj.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, xmpp_id, jobj.toString());
            sent = true;
        }
        catch (Exception e) {
            Log.w(TAG, "notifyAudioUploaded: failed - " + e);
        }
        return sent;
    }

    /**
     * Reduces cam_id the same way as startRelay, and sends to g_middleman rather than to the
     * camera.
     */
    public static boolean audioUploaded(Context ctx, String cam_id, String audio_id) {
        boolean sent = false;
        try {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("action", "audio_uploaded");
                int ch = cam_id.indexOf('@');
                if (ch >= 0)
                    cam_id = cam_id.substring(0, ch).toUpperCase(Locale.US);
                jobj.put("cam_id", cam_id);
                jobj.put("audio_file", audio_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XmppHelper.send(ctx, g_middleman, jobj.toString());
            sent = true;
        } catch (Exception ex) {
            Log.w("Failed to upload audio", ex);
        }
        return sent;
    }
}
