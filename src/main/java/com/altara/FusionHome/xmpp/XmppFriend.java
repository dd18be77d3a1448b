/*
 * Gives fixed int codes to presence states for use in broadcasts, and readable labels for logs.
 */
package com.altara.FusionHome.xmpp;

/**
 * Presence states of a roster contact, as sent in the "state" extra of PRESENCE_CHANGED.
 */
public class XmppFriend {

    public static final int ONLINE = 0;
    public static final int AWAY = 1;
    public static final int EXAWAY = 2;
    public static final int BUSY = 3;
    public static final int FFC = 4;
    /**
     * XmppBuddies sends OFFLINE for any unavailable presence, whatever its mode.
     */
    public static final int OFFLINE = 5;

    public static String stateToString(int state) {
        switch (state) {
            case ONLINE:
                return "Online";
            case AWAY:
                return "Away";
            case EXAWAY:
                return "Extended away";
            case BUSY:
                return "Busy";
            case FFC:
                return "Free for chat";
            case OFFLINE:
                return "Offline";
            default:
                // For example, 7 gives "Unknown (7)".
                return "Unknown (" + state + ")";
        }
    }
}
