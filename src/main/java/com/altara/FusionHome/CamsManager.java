/*
 * Keeps the app-wide camera list, a camera-id-to-local flag map and a list of NFT info entries in
 * one singleton bound to the application context. updateCamList parses a JSON array of camera
 * strings, sorts the cameras by id ignoring case and swaps them into the shared list, then asks
 * HttpManager for NFT info and TestLocalManager to test the cameras locally. updateNftInfoList
 * parses the NFT reply the same way, replaces that list and sends a cam_id/enable list back
 * through HttpManager. Lookups scan the camera list linearly under the instance lock.
 */
package com.altara.FusionHome;

import android.content.Context;
import android.util.Log;

import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.NFTInfo;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.http.TestLocalManager;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamsManager {
	
	private static final String TAG = "CamsManager";

    private Context mContext;

    private static CamsManager sCamsManager;

    /**
     * Final and only ever refilled, never reassigned, so references handed out by getCamsList keep
     * seeing the current cameras.
     */
    private final CopyOnWriteArrayList<Cam> mCamsList;
    /**
     * Read by isLocal and emptied by clear; getLocalsList returns this map itself, so entries put
     * through it are what isLocal reports.
     */
    private Map<String, Boolean> mLocalsList;

    private CopyOnWriteArrayList<NFTInfo> mNftInfoList;
    private SettingsManager mSettingsManager;

    /**
     * Stores the application context rather than the caller's, so the singleton does not keep an
     * activity alive.
     */
    public static synchronized CamsManager getInstance(Context context) {
        if (sCamsManager == null) {
            sCamsManager = new CamsManager(context.getApplicationContext());
        }

        return sCamsManager;
    }

    private CamsManager(Context context) {
        Log.d(TAG, "new CamsManager: context=" + context);
        mContext = context;
        mCamsList = new CopyOnWriteArrayList<>();
        mLocalsList = new ConcurrentHashMap<>();
        mNftInfoList = new CopyOnWriteArrayList<>();
        mSettingsManager = SettingsManager.getInstance(context);
    }

    /**
     * Empties the cameras and local flags but leaves the NFT info list as it was.
     */
    public void clear() {
        mCamsList.clear();
        mLocalsList.clear();
    }

    public synchronized CopyOnWriteArrayList<Cam> getCamsList() {
        return mCamsList;
    }

    public ConcurrentHashMap<String, Boolean> getLocalsList() {
        // The cast holds because the constructor always assigns a ConcurrentHashMap.
        return (ConcurrentHashMap) mLocalsList;
    }


    private synchronized void replaceCamList(ArrayList<Cam> newList) {
        mCamsList.clear();
        mCamsList.addAll(newList);
        Log.d(TAG, "replaceCamList() - " + mCamsList.toString());
    }

    /**
     * Returns true only when every element parses; a JSONException aborts before replaceCamList,
     * so the previous list stays in place and no follow-up requests are sent.
     */
    public boolean updateCamList(String data) {
        boolean result = false;
        ArrayList<Cam> newCamsList = new ArrayList<>();

        try {
            JSONArray jSONArray = new JSONArray(data);
            Cam camInfo;
            for (int i = 0; i < jSONArray.length(); i++) {
                // Each array element is read as a string and parsed separately by
                // Cam.parseCamInfo.
                camInfo = Cam.parseCamInfo(jSONArray.getString(i));
                newCamsList.add(camInfo);
                Log.d(TAG, "updateCamList: [" + i + "] camId=" + camInfo.getCamId()
                        + ", name=" + camInfo.getName()
                        + ", xmppId=" + camInfo.getXmppId()
                        + ", state=" + camInfo.getState()
                        + ", thumbnail=" + camInfo.getThumbnail()
                        + ", protocolVersion=" + camInfo.getProtocolVersion()
                        + ", pan_home=" + camInfo.getPanHome().getDegree());
                // Privacy details are logged only when both metadata and privacy are present.
                if (camInfo.getMetadata() != null && camInfo.getMetadata().getPrivacy() != null) {
                    Log.d(TAG, "updateCamList: [" + i + "] width=" + camInfo.getMetadata().getPrivacy().getWidth()
                            + ", height=" + camInfo.getMetadata().getPrivacy().getHeight()
                            + ", area.size="+ camInfo.getMetadata().getPrivacy().getAreaList().size());
                }
            }
            // Sorting ignores case, so ids "cam2" and "Cam1" end up ordered "Cam1", "cam2".
            Collections.sort(newCamsList, new CamComparator());
            replaceCamList(newCamsList);
            HttpManager.getInstance(mContext.getApplicationContext()).getNftInfo();
            Log.d(TAG, "updateCamList() - sendNftInfo()");

            Log.d(TAG, "updateCamList() - testLocalCam");
            // The local test is started after the replacement, so it runs against the new list.
            TestLocalManager.getInstance(mContext).testLocalCam();

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "updateCamList failure - JsonException");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each element is parsed by the Jackson factory into an NFTInfo; a JSON or I/O error returns
     * false and leaves the old list and server untouched.
     */
    public boolean updateNftInfoList(String nftInfoList) {
        boolean result = false;
        ArrayList<NFTInfo> newNftInfo = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(nftInfoList);
            JacksonFactory jacksonFactory = new JacksonFactory();
            JsonParser jParser;
            NFTInfo nft;
            for (int i = 0; i < jsonArray.length(); i++) {
                jParser = jacksonFactory.createJsonParser(jsonArray.getString(i));
                nft = jParser.parse(NFTInfo.class);
                newNftInfo.add(nft);
            }

            Collections.sort(newNftInfo, new NFTInfoComparator());
            replaceNFTInfoList(newNftInfo);

            // Sends every entry's own enable flag back, as built by composeNFTList from the list
            // just installed.
            HttpManager.getInstance(mContext.getApplicationContext()).updateNftInfo(composeNFTList());

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "updateCamList failure - JSONEXCEPTION");
        } catch (IOException e) {
            Log.e(TAG, "updateCamList failure - I/O Exception");
        }

        return result;
    }

    /**
     * Builds an array such as [{"cam_id":"a","enable":true}] with one object per NFT entry, in
     * list order.
     */
    private String composeNFTList() {
        JSONArray jsonList = new JSONArray();
        JSONObject jsonInfo;
        try {
            for (NFTInfo info : mNftInfoList) {
                jsonInfo = new JSONObject();
                jsonInfo.put("cam_id", info.getCamId());
                jsonInfo.put("enable", info.isEnable());
                jsonList.put(jsonInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonList.toString();
    }

    /**
     * Changes every entry with that id in memory only; nothing is sent from here.
     */
    public void setNFTInfoEnable(String camID, boolean enable) {
        for (NFTInfo info : mNftInfoList) {
            if (info.getCamId().equals(camID)) {
                info.setEnable(enable);
            }
        }
    }

    private synchronized void replaceNFTInfoList(ArrayList<NFTInfo> newList) {
        mNftInfoList.clear();
        mNftInfoList.addAll(newList);
        Log.d(TAG, "replaceNFTInfoList() - " + mNftInfoList.toString());
    }

    /**
     * Same shape as composeNFTList, but every entry gets the enablePush argument instead of its
     * own flag; an entry whose put fails is left out.
     */
    public String getCamNftList(boolean enablePush) {
        JSONArray nftArray = new JSONArray();
        for (NFTInfo info : mNftInfoList) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("cam_id", info.getCamId());
                obj.put("enable", enablePush);
                nftArray.put(obj);
            } catch (JSONException e) {
                Log.e(TAG, "getCamNftList parse JSON failed");
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getCamNftList: NftList= " + nftArray.toString());

        return nftArray.toString();
    }

    /**
     * Returns a new list, so callers can change it without affecting the stored one, though the
     * NFTInfo objects are shared.
     */
    public ArrayList<NFTInfo> getNftInfoList() {
        ArrayList<NFTInfo> nftInfoList = new ArrayList<>();
        nftInfoList.addAll(mNftInfoList);
        return nftInfoList;
    }

    public synchronized ArrayList<String> getCamIDList() {
        ArrayList<String> camIDList = new ArrayList<>();

        for (Cam cam : mCamsList) {
            camIDList.add(cam.getCamId());
        }

        return camIDList;
    }

    /**
     * Returns the largest day count among the cameras, for example 90 from cameras with 30 and 90,
     * and 0 when the list is empty.
     */
    public synchronized int getMaximumService() {
        int maxDay = 0;
        for (Cam cam : mCamsList) {
            if (cam.getDayOfServices() > maxDay) {
                maxDay = cam.getDayOfServices();
            }
        }

        return maxDay;
    }
    
    /**
     * Matches ids case-sensitively, unlike the sort, and returns the first match or null.
     */
    public synchronized Cam getCamByCamId(String camId) {
    	for (Cam cam : mCamsList) {
    		if (cam.getCamId().equals(camId)) {
    			return cam;
    		}
    	}
    	
    	return null;
    }

    public synchronized Cam getCamByXmppId(String xmppId) {
        for (Cam cam : mCamsList) {
            if (cam.getXmppId().equals(xmppId)) {
                return cam;
            }
        }

        return null;
    }

    /**
     * Updates the state on the shared Cam object in place and returns false when no camera has
     * that XMPP id.
     */
    public boolean setStateByXMPPID(String xmppId, int state) {
        boolean result = false;
        Cam cam = getCamByXmppId(xmppId);
        if (cam != null) {
            cam.getStatus().setXmppState(state);
            result = true;
        } else {
            Log.e(TAG, "setStateByXMPPID - cannot find the cam in CamList");
        }
        return result;
    }

    /**
     * A camera with no entry in the map counts as not local.
     */
    public boolean isLocal(String camId) {
        Boolean result = mLocalsList.get(camId);
        return result == null ? false : result;
    }

    /**
     * Both comparators order by id ignoring case.
     */
    private class CamComparator implements Comparator<Cam> {
        @Override
        public int compare(Cam s1, Cam s2) {
            return s1.getCamId().compareToIgnoreCase(s2.getCamId());
        }
    }

    private class NFTInfoComparator implements Comparator<NFTInfo> {
        @Override
        public int compare(NFTInfo s1, NFTInfo s2) {
            return s1.getCamId().compareToIgnoreCase(s2.getCamId());
        }
    }

}
