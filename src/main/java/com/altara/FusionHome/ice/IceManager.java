/*
 * Runs one ICE session for a single UDP data stream with ice4j, behind a process-wide instance.
 * getLocalCandidate builds an agent with optional STUN and TURN harvesters, gathers local
 * candidates and broadcasts them as one space-separated credential string. addRemoteCandidate
 * parses the peer's string in the same format, starts connectivity checks and arms a timeout.
 * IceProcessingListener reacts to the agent's final states by publishing the selected pair's
 * socket or broadcasting a failure, and stopCommunication tears the agent down. The calls depend
 * on that order, since the later ones use the agent and component that getLocalCandidate stores.
 */
package com.altara.FusionHome.ice;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.SettingsManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.NominationStrategy;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.StunCandidateHarvester;
import org.ice4j.ice.harvest.TurnCandidateHarvester;
import org.ice4j.security.LongTermCredential;

public class IceManager {
    private final static String TAG = "IceManager";

    /**
     * Both server addresses are built with UDP; createAgent passes these into the TransportAddress
     * of each harvester.
     */
    private static Transport STUN_TRANSPORT_TYPE = Transport.UDP;
    private static Transport TURN_TRANSPORT_TYPE = Transport.UDP;
    private static boolean DBG_ALL_CANDIDATES = true;

    /**
     * Holds the one instance handed out by getInstance; the Context of the first caller is the one
     * kept for every later broadcast.
     */
    private static IceManager sIceManager = null;

    /**
     * Set only in the constructor from whether SettingsManager returned server settings;
     * createAgent adds a harvester only for the servers that are set.
     */
    private boolean mUseStun = false;
    private boolean mUseTurn = false;

    private final Context mContext;
    private final SettingsManager mSettingsManager;
    private final SettingsManager.ServerSettings mStunSettings;
    private final SettingsManager.ServerSettings mTurnSettings;
    /**
     * Both are replaced at each getLocalCandidate; mComponent is assigned inside createStream as a
     * side effect of createAgent, and the candidate loop and addRemoteCandidate read it from
     * there.
     */
    private Agent mAgent = null;
    private Component mComponent = null;
    /**
     * Published by the listener on COMPLETED and reset to null at each session start and on stop.
     */
    private DatagramSocket mSocket = null;
    private IceProcessingListener mIceProcessingListener = null;
    private CountDownTimer mTimer;
    /**
     * Milliseconds the connectivity checks may run before the timer reports ERR_ICE_TIMEOUT.
     */
    private int ICE_PROCESSING_TIMEOUT = 30000;

    /**
     * Timing marks shared by every step and by the listener, used only for duration logs.
     * createAgent and createStream also reset startTime, so each log measures from the latest
     * step, while totalStartTime spans the whole session from getLocalCandidate.
     */
    long startTime, endTime;
    long totalStartTime, totalEndTime;

    /**
     * Candidate summary filled by dumpAllCandidates; createAgent clears it so each session starts
     * fresh, and the timeout and processing-failure broadcasts send it as detail.
     */
    public StringBuilder mAllCandidates;

    /**
     * To support single instance, use following instance creation model
     */
    private IceManager(Context aCtx) {
        // Server settings are fetched once here, so whether STUN or TURN is used stays fixed for
        // the life of the instance.
        mContext = aCtx;
        mSettingsManager = SettingsManager.getInstance(aCtx);

        mStunSettings = mSettingsManager.getStunServer();
        if (mStunSettings != null) {
            mUseStun = true;
        }

        mTurnSettings = mSettingsManager.getTurnServer();
        if (mTurnSettings != null) {
            mUseTurn = true;
        }
    }

    /**
     * Get the single instance, creating it on first use
     */
    public static IceManager getInstance(Context aCtx) {
        // Created lazily on the first call; later calls ignore aCtx and return the same object.
        if (sIceManager == null) {
            sIceManager = new IceManager(aCtx);

            Log.d(TAG, "new sIceManager=" + sIceManager);
        }

        return sIceManager;
    }
    
    /**
     * Receivers get the extras status and credential, the credential being the string built in
     * getLocalCandidate.
     */
    public static void broadcastLocalRetrieved(Context aCtx, String aCred) {
        Intent localCred = new Intent(IceService.ACTION_ICE_GET_LOCAL);
        localCred.putExtra("status", "success");
        localCred.putExtra("credential", aCred);

        LocalBroadcastManager.getInstance(aCtx).sendBroadcast(localCred);
    }

    /**
     * aState is the text of an ICE processing state; the listener passes COMPLETED.
     */
    public static void broadcastIceCommunicated(Context aCtx, String aState) {
        Intent icedone = new Intent(IceService.ACTION_ICE_CHECK_COMM);
        icedone.putExtra("status", "success");
        icedone.putExtra("state", aState);

        LocalBroadcastManager.getInstance(aCtx).sendBroadcast(icedone);
    }

    public static void broadcastProcessingFailed(Context aCtx, int aError) {
        broadcastProcessingFailed(aCtx, aError, "");
    }

    /**
     * error carries one of IceService's ERR_ICE codes, and detail holds the candidate summary in
     * the timeout and processing-failure cases.
     */
    public static void broadcastProcessingFailed(Context aCtx, int aError, String aDetail) {
        Intent icefail = new Intent(IceService.ACTION_ICE_PROC_FAILED);
        icefail.putExtra("status", "fail");
        icefail.putExtra("error", aError);
        icefail.putExtra("detail", aDetail);

        LocalBroadcastManager.getInstance(aCtx).sendBroadcast(icefail);
    }

    /**
     * To get local credential and candidate information
     */
    public void getLocalCandidate() {
        // Begins a new session: the previous timer and socket references are dropped, so
        // getIceSocket returns null until this session completes.
        totalStartTime = System.currentTimeMillis();
        mTimer = null;
        mSocket = null;

        // Probe a free local port for ICE
        int port = -1;
        // Binding an unbound DatagramSocket lets the OS pick a free port; the socket is closed at
        // once and only its number is kept as the preferred port for the ICE component. If binding
        // fails, port stays -1 and the method returns without any broadcast.
        try {
            DatagramSocket tmp_sock = new DatagramSocket();
            tmp_sock.setReuseAddress(true);

            port = tmp_sock.getLocalPort();
            tmp_sock.close();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (port < 0) {
            Log.d(TAG, "start: failed to get local port");
            return;
        }

        // createAgent also creates the data stream and component, storing the component in
        // mComponent, which the loop below reads.
        mAgent = createAgent(port);
        Log.d(TAG, "createAgent: mAgent=" + mAgent.toString());

        startTime = System.currentTimeMillis();
        // This side takes the controlling role, the ICE role that nominates the pair, and
        // nominates the highest-priority one.
        mAgent.setNominationStrategy(NominationStrategy.NOMINATE_HIGHEST_PRIO);

        mIceProcessingListener = new IceProcessingListener();
        mAgent.addStateChangeListener(mIceProcessingListener);
        mAgent.setControlling(true);

        // For one candidate the result reads 'ufrag pwd f,p,hostaddr,port,type', with the type in
        // CandidateType's text form.
        StringBuilder strBuild = new StringBuilder();

        // Format: ufrag password candidate(,,,,)[ candidate(,,,,)]
        // candidate = foundation,priority,address,port,type

        strBuild.append(mAgent.getLocalUfrag());
        strBuild.append(" ").append(mAgent.getLocalPassword());

        // The local candidates are held by the component, not by the agent
        for (Candidate<?> candi : mComponent.getLocalCandidates()) {
            // Each candidate also goes into mAllCandidates, without its address, for failure
            // reports.
            String foundation = candi.getFoundation();
            long priority = candi.getPriority();
            String address = candi.getTransportAddress().getHostAddress();
            int pport = candi.getTransportAddress().getPort();
            CandidateType type = candi.getType();

            strBuild.append(" ").append(foundation);
            strBuild.append(",").append(priority);
            strBuild.append(",").append(address);
            strBuild.append(",").append(pport);
            strBuild.append(",").append(type);

            dumpAllCandidates(true,
                              foundation,
                              address,
                              pport,
                              type.toString());
        }

        // With no local candidate the credential would be unusable, so only the failure is
        // broadcast and no credential is sent.
        if (mComponent.getLocalCandidateCount() == 0) {
            // This is a failure case - no local candidate
            Log.e(TAG, "getLocalCandidate: failed - no local candidate");
            broadcastProcessingFailed(mContext, IceService.ERR_ICE_NO_LOCAL);

        } else {
            Log.d(TAG, "getLocalCandidate: local credential=" + strBuild.toString());

            endTime = System.currentTimeMillis(); 
            Log.d(TAG, "getLocalCandidate: done - duration=" + (endTime - startTime) + "ms");

            broadcastLocalRetrieved(mContext, strBuild.toString());
        }
    }

    /**
     * Uses mAgent and mComponent from getLocalCandidate, so it must come after it; aCred uses the
     * same format getLocalCandidate produces.
     */
    public void addRemoteCandidate(String aCred) {
        startTime = System.currentTimeMillis();

        // Format: ufrag password candidate(,,,,)[ candidate(,,,,)]
        // candidate = foundation,priority,address,port,type
        for (IceMediaStream stream : mAgent.getStreams()) {
            RemoteCandidate defaultCandi = null;

            try {
                // Tokens are separated by whitespace
                StringTokenizer tokens = new StringTokenizer(aCred);

                // The first two whitespace tokens are the peer's ufrag and password; with fewer
                // than two tokens NoSuchElementException skips all candidates.
                String nexttoken = tokens.nextToken();
                stream.setRemoteUfrag(nexttoken);

                nexttoken = tokens.nextToken();
                stream.setRemotePassword(nexttoken);

                while (tokens.hasMoreTokens()) {
                    nexttoken = tokens.nextToken();

                    // Next token = foundation,priority,address,port,type
                    StringTokenizer ctokens = new StringTokenizer(nexttoken, ",");

                    String foundation = ctokens.nextToken();
                    long   priority   = Long.parseLong(ctokens.nextToken());
                    String address    = ctokens.nextToken();
                    int    port       = Integer.parseInt(ctokens.nextToken());
                    CandidateType type = CandidateType.parse(ctokens.nextToken());

                    // Remote candidates are always built as UDP whatever the peer sent, matching
                    // the UDP-only local component.
                    Transport transport = Transport.parse("udp");
                    TransportAddress addre = new TransportAddress(address, port, transport);

                    // No related candidate is recorded for any remote candidate.
                    RemoteCandidate candi = new RemoteCandidate(addre, mComponent, type, foundation, priority, null);

                    mComponent.addRemoteCandidate(candi);

                    // The last parsed candidate becomes the default remote candidate
                    defaultCandi = candi;

                    dumpAllCandidates(false,
                                      foundation,
                                      address,
                                      port,
                                      type.toString());
                }
            } catch (NoSuchElementException | IllegalArgumentException e) {
                Log.d(TAG, "addRemoteCandidate: invalid credential format");
                e.printStackTrace();
            }

            // Runs even after a parse error; defaultCandi is then the last candidate parsed before
            // the error, or null if none was.
            mComponent.setDefaultRemoteCandidate(defaultCandi);
        }
        Log.d(TAG, "addRemoteCandidate: mAgent=" + mAgent);

        // Counts what the component actually holds, so a partly parsed string with one good
        // candidate still starts the checks.
        if (mComponent.getRemoteCandidateCount() == 0) {
            // This is a failure case - no remote candidate
            Log.e(TAG, "addRemoteCandidate: failed - no remote candidate");
            broadcastProcessingFailed(mContext, IceService.ERR_ICE_NO_REMOTE);

        } else {
            // Start ICE processing time-out timer, before the checks can complete and cancel it
            scheduleProcessingTimeout();

            // Start connectivity checks
            mAgent.startConnectivityEstablishment();

            // Monitor candidate pair selection
            IceMediaStream stream = mAgent.getStream("data");
            // getStream looks the stream up by the name given in createAgent; the check list is
            // only logged.
            if (stream != null) {
                Log.d(TAG, "checkList=" + stream.getCheckList());
            }

            // This duration covers only parsing and starting the checks, which then run on ice4j's
            // threads; the listener measures the rest from the startTime set below.
            endTime = System.currentTimeMillis(); 
            Log.d(TAG, "addRemoteCandidate: done - duration=" + (endTime - startTime) + "ms");

            startTime = endTime;
        }
    }

    /**
     * Cancels the timeout, detaches the listener so later state changes from this agent no longer
     * reach it, then frees the agent. A new session must begin again with getLocalCandidate.
     */
    public void stopCommunication() {
        Log.d(TAG, "stopCommunication - IN");

        if (mTimer != null) {
            mTimer.cancel();
        }
        
        if (mIceProcessingListener != null) {
            mAgent.removeStateChangeListener(mIceProcessingListener);
        }
        
        if (mAgent != null) {
            Log.d(TAG, "stopCommunication: mAgent=" + mAgent.toString());
            mAgent.free();
        }
        mSocket = null;

        Log.d(TAG, "stopCommunication - OUT");
    }

    /**
     * Stays null until a COMPLETED state selects a pair, and is null again once communication stops
     * or a new session starts.
     */
    public DatagramSocket getIceSocket() {
        return mSocket;
    }

    /**
     * Harvesters are added before createStream, so they are in place when the component is
     * created.
     */
    private Agent createAgent(int pUdpPort) {
        Log.d(TAG, "createAgent: pUdpPort=" + pUdpPort);

        startTime = System.currentTimeMillis();
        // Clears the summary so dumpAllCandidates starts a new one for this session.
        mAllCandidates = null;

        Agent agent = new Agent();

        // STUN

        if (mUseStun) {
            // inject the STUN servers
            StunCandidateHarvester stunHarv = new StunCandidateHarvester(
                new TransportAddress(
                    mStunSettings.getHost(),
                    mStunSettings.getPort(),
                    STUN_TRANSPORT_TYPE));
            agent.addCandidateHarvester(stunHarv);
        }

        // TURN
        if (mUseTurn) {
            // inject the TURN servers
            String[] hostnames = {mTurnSettings.getHost()};
            int port = mTurnSettings.getPort();
            LongTermCredential longTermCredential
                = new LongTermCredential(mTurnSettings.getLogin(), mTurnSettings.getPassword());

            for (String hostname : hostnames) {
                agent.addCandidateHarvester(
                    new TurnCandidateHarvester(
                        new TransportAddress(
                            hostname,
                            port,
                            TURN_TRANSPORT_TYPE),
                        longTermCredential));
            }
        }

        endTime = System.currentTimeMillis(); 
        Log.d(TAG, "createAgent: done - duration=" + (endTime - startTime) + "ms");

        createStream(pUdpPort, "data", agent);

        return agent;
    }

    private IceMediaStream createStream(int pUdpPort, String aStreamName, Agent agent) {
        startTime = System.currentTimeMillis();

        // Just one stream for data transport
        IceMediaStream stream = agent.createMediaStream(aStreamName);

        endTime = System.currentTimeMillis(); 
        Log.d(TAG, "createMediaStream: done - duration=" + (endTime - startTime) + "ms");

        startTime = endTime;

        // One UDP component, preferring pUdpPort within [pUdpPort, pUdpPort + 100]
        try {
            // pUdpPort is the preferred port and [pUdpPort, pUdpPort + 100] the allowed range; for
            // a probed port 50000 the component binds within 50000 to 50100.
            mComponent = agent.createComponent(
                    stream,
                    Transport.UDP,
                    pUdpPort,
                    pUdpPort,
                    pUdpPort + 100);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        endTime = System.currentTimeMillis(); 
        Log.d(TAG, "createStream: done - duration=" + (endTime - startTime) + "ms");

        return stream;
    }

    /**
     * Fires once after ICE_PROCESSING_TIMEOUT ms; the 5000 ms ticks do nothing. The listener
     * cancels it on COMPLETED, TERMINATED or FAILED and stopCommunication cancels it too, so
     * onFinish runs only when the checks stay unfinished for the full 30 s.
     */
    private void scheduleProcessingTimeout() {
        mTimer = new CountDownTimer(ICE_PROCESSING_TIMEOUT, 5000) {
            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: ICE processing timeout after " + ICE_PROCESSING_TIMEOUT + "ms");
                broadcastProcessingFailed(mContext, IceService.ERR_ICE_TIMEOUT, mAllCandidates.toString());
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        }.start();
    }

    /**
     * Creates the summary lazily because createAgent resets it to null; each entry is a new line
     * starting L for local or R for remote, then foundation, port and type, for example a line 'L
     * 1 50000 host'.
     */
    private void dumpAllCandidates(boolean aIsLocal,
                                   String  foundation,
                                   String  address,
                                   int     pport,
                                   String  type) {
        if (mAllCandidates == null) {
            mAllCandidates = new StringBuilder();
        }

        if (aIsLocal) {
            mAllCandidates.append("\nL ");
        } else {
            mAllCandidates.append("\nR ");
        }
        // Note: No IP in candidate string
        mAllCandidates.append(foundation + " " + pport + " " + type);
    }

    /**
     * The property change listener that is notified of ICE processing state changes
     */
    private final class IceProcessingListener
        implements PropertyChangeListener
    {
        /**
         * Called by the agent on each state change, on ice4j's threads rather than the caller's;
         * only COMPLETED, TERMINATED and FAILED are handled, and each cancels the timeout.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            Object iceProcessingState = evt.getNewValue();
            Agent agent = (Agent) evt.getSource();

            Log.d(TAG, "propertyChange - IN: state=" + iceProcessingState + ", agent=" + agent.toString());

            // The first component of the data stream is the one createStream made; the local
            // candidate of its selected pair supplies the socket getIceSocket then returns.
            if (iceProcessingState == IceProcessingState.COMPLETED) {
                if (mTimer != null) {
                    mTimer.cancel();
                }
                IceMediaStream dstream = agent.getStream("data");
                Component dcomp = dstream.getComponents().get(0);
                CandidatePair rtpPair = dcomp.getSelectedPair();

                if (rtpPair != null) {
                    LocalCandidate baseAddress = rtpPair.getLocalCandidate();
                    Candidate<?> remoteAddress = rtpPair.getRemoteCandidate();

                    Log.d(TAG, "propertyChange: pair - local =" + baseAddress);
                    Log.d(TAG, "propertyChange: pair - remote=" + remoteAddress);

                    // Publishing the socket here is what makes getIceSocket return non-null for
                    // this session.
                    mSocket = baseAddress.getDatagramSocket();
                    Log.d(TAG, "propertyChange: pair - socket=" + mSocket);
                } else {
                    // This is a failure case - cannot select candidate pair
                    Log.e(TAG, "propertyChange: failed to select any candidate pair");
                }

                endTime = System.currentTimeMillis(); 
                Log.d(TAG, "propertyChange: " +
                      iceProcessingState.toString() + " - duration=" + (endTime - startTime) + "ms");

                // Total for negotiation session
                totalEndTime = System.currentTimeMillis(); 
                Log.d(TAG, "propertyChange: " +
                    iceProcessingState.toString() + " - total duration=" + (totalEndTime - totalStartTime) + "ms");
                startTime = endTime;
                // Sent even when no pair was selected. In that case mSocket stays null.
                broadcastIceCommunicated(mContext, iceProcessingState.toString());
            }
            else if (iceProcessingState == IceProcessingState.TERMINATED) {
                // TERMINATED only stops the timer and logs the duration; no broadcast is sent for
                // it.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                endTime = System.currentTimeMillis(); 
                Log.d(TAG, "propertyChange: " +
                      iceProcessingState.toString() + " - duration=" + (endTime - startTime) + "ms");
            }
            else if (iceProcessingState == IceProcessingState.FAILED) {
                if (mTimer != null) {
                    mTimer.cancel();
                }
                endTime = System.currentTimeMillis(); 
                Log.d(TAG, "propertyChange: " +
                      iceProcessingState.toString() + " - duration=" + (endTime - startTime) + "ms");
                // Total for negotiation session
                totalEndTime = System.currentTimeMillis(); 
                Log.d(TAG, "propertyChange: " +
                    iceProcessingState.toString() + " - total duration=" + (totalEndTime - totalStartTime) + "ms");
                // The candidate summary goes along as detail so the failure report shows which
                // candidates were tried.
                broadcastProcessingFailed(mContext, IceService.ERR_ICE_PROC_FAILED, mAllCandidates.toString());
            }
        }
    }
}
