/*
 * Keeps one instance per process, registered with XmppManager as a connection change listener. On
 * each new connection it moves its roster listener from the old Roster to the new one, then
 * announces every contact's presence at once. After that, roster additions and presence changes
 * each call broadcastPresence. That method reads the contact's presence and entry from the current
 * roster, maps the mode to an XmppFriend state, and sends it with the bare JID, roster name and
 * status as a local broadcast. Local broadcasts reach only receivers in this process.
 */
package com.altara.FusionHome.xmpp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.AbstractRosterListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;

import java.util.Collection;

/**
 * Follows the roster presence of the contacts (the cams) on each new XMPP connection and
 * announces every change with a PRESENCE_CHANGED local broadcast.
 */
public class XmppBuddies extends XmppConnectionChangeListener {

    private static final String TAG = "XmppBuddies";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static XmppBuddies sXmppBuddies;

    private final Context mContext;

    private Roster mRoster;

    /**
     * One listener object is reused across connections so that it can be removed from the previous
     * roster.
     */
    private final RosterListener mRosterListener = new AbstractRosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            // Presences that came before the roster was loaded were not announced.
            for (Jid address : addresses) {
                broadcastPresence(address.asBareJid());
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            // The bare JID folds all of a cam's resources into one contact and one broadcast.
            broadcastPresence(presence.getFrom().asBareJid());
        }
    };

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized XmppBuddies getInstance(Context context) {
        if (sXmppBuddies == null) {
            sXmppBuddies = new XmppBuddies(context);
        }
        return sXmppBuddies;
    }

    private XmppBuddies(Context context) {
        // The application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public void registerListener(XmppManager xmppMgr) {
        xmppMgr.registerConnectionChangeListener(this);
    }

    @Override
    public void newConnection(XMPPConnection connection) {
        if (mRoster != null) {
            // Detached so the previous connection's roster stops triggering broadcasts.
            mRoster.removeRosterListener(mRosterListener);
        }
        mRoster = Roster.getInstanceFor(connection);
        mRoster.addRosterListener(mRosterListener);
        retrieveFriendList();
    }

    /**
     * Announces the current presence of every roster contact.
     */
    public void retrieveFriendList() {
        // Before the first connection there is no roster and nothing to announce.
        if (mRoster == null) {
            return;
        }
        for (RosterEntry entry : mRoster.getEntries()) {
            broadcastPresence(entry.getJid());
        }
    }

    /**
     * Uses the roster's presence for the contact, so a cam counts as offline only when none of its
     * resources is available.
     */
    private void broadcastPresence(BareJid jid) {
        Presence presence = mRoster.getPresence(jid);
        RosterEntry entry = mRoster.getEntry(jid);
        int state = getState(presence);

        Log.d(TAG, "broadcastPresence: userid=" + jid + ", state=" + XmppFriend.stateToString(state));

        Intent intent = new Intent(XmppService.ACTION_XMPP_PRESENCE_CHANGED);
        intent.putExtra("state", state);
        intent.putExtra("userid", jid.toString());
        // entry is null for a JID that is not in the roster, and the name extra is then null.
        intent.putExtra("name", entry != null ? entry.getName() : null);
        intent.putExtra("status", presence.getStatus());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private static int getState(Presence presence) {
        if (!presence.isAvailable()) {
            return XmppFriend.OFFLINE;
        }
        // For example, an available presence with mode dnd gives BUSY (3), and one with the plain
        // available mode falls to the default and gives ONLINE (0).
        switch (presence.getMode()) {
            case away:
                return XmppFriend.AWAY;
            case xa:
                return XmppFriend.EXAWAY;
            case dnd:
                return XmppFriend.BUSY;
            case chat:
                return XmppFriend.FFC;
            default:
                return XmppFriend.ONLINE;
        }
    }
}
