/*
 * Supplies NFT info lists to a listener, either at once from the cams manager's list or by asking
 * HttpManager to fetch them from the server. A fetched result arrives later as a GET_NTF_INFO
 * local broadcast, and the receiver then reads the list from the cams manager again rather than
 * from the intent. Replies to SEND_NTF_INFO are handled the same way, and a failure restores the
 * camera's previous enable flag. registerBroadcastReceiver has to be called before a fetch for its
 * result to reach the listener.
 */
package com.altara.FusionHome.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.entity.NFTInfo;
import com.altara.FusionHome.http.HttpManager;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NFTFragmentController extends FragmentController{
    private static final String TAG = "NFTFragmentController";

    /**
     * May be null; every callback checks it first, so results that arrive with no listener are
     * dropped.
     */
    private Listener mListener;

    public NFTFragmentController(Context applicationContext) {
        super(applicationContext);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** 
     *  Gets the NFT info list and passes it to the listener.
     * @param forceRefresh if true, get nft info from the server.
     */    
    public void getNftList(boolean forceRefresh, Context context) {
    	Log.d(TAG, "getNftList()");
    	
    	ArrayList<NFTInfo> nftInfoList = getCamsManager().getNftInfoList();
    	
    	// A server fetch happens when forced or when nothing is held yet; then no callback fires
    	// now, only later from the receiver. With forceRefresh false and three cached entries, the
    	// listener gets those three at once.
    	if(forceRefresh || nftInfoList.isEmpty()){
            // The application context is passed so HttpManager does not hold the caller's context.
            HttpManager.getInstance(context.getApplicationContext()).getNftInfo();
    	}else{
            if (mListener != null) {
                mListener.onNFTInfoReceived(nftInfoList);
            }	
    	}
    }

    /**
     * get local broadcast.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
            String status = intent.getStringExtra("status");
            Bundle args;
            
            Log.d(TAG, "onReceive() - action = " + action);

            switch (action) {
	            case "action.HTTP.GET_NTF_INFO":
                    // On success the list is read again from the cams manager rather than from the
                    // intent.
                    if (status.equals("success")) {
                        if (mListener != null) {
                            mListener.onNFTInfoReceived(getCamsManager().getNftInfoList());
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onGetNftInfoFail();
                        }
                    }
	            	break;
	            	
	            case "action.HTTP.SEND_NTF_INFO":
	            	// The request's args carry the camera id and the enable value that was asked
	            	// for.
	            	args = intent.getBundleExtra("args");
	            	String camId = args.getString("cam_id");
	            	boolean enable = args.getBoolean("is_nft_enabled");
	            	
                    if (status.equals("success")) {
	                    if (args != null) {
	                        if (mListener != null) {
                                mListener.onSendNftSuccess();
                            }
	                    }
                    } else {
                        // restore the previous setting after a failed update.
                        getCamsManager().setNFTInfoEnable(camId, !enable);
                        if (mListener != null) {
                            mListener.onSendNftFail();
                        }
                    }
	            	break;
				default:
                    // Only the two registered actions should reach this receiver.
                    Log.w(TAG, "unhandled intent.");
				break;
            }
        }
    };

    public void registerBroadcastReceiver(Context context) {
        IntentFilter iff = new IntentFilter("action.HTTP.GET_NTF_INFO");
        iff.addAction("action.HTTP.SEND_NTF_INFO");

        // Registered with LocalBroadcastManager, so it receives only broadcasts sent within this
        // app.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, iff);
    }

    public void unRegisterBroadcastReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * parse the string to an nftInfo list.
     * @param nftInfoString
     * @return  a nftInfo object list.
     */
    private ArrayList<NFTInfo> parseNftInfo(String nftInfoString) {
        // Each array element is turned back into a JSON string and parsed by Jackson into NFTInfo.
        // On a parse error the entries parsed so far are returned, and input that is not a JSON
        // array gives an empty list.
        ArrayList<NFTInfo> nftInfoList = new ArrayList<NFTInfo>();

        try {
            JSONArray jsonArray = new JSONArray(nftInfoString);

            for (int i = 0; i < jsonArray.length(); i++) {
            	JacksonFactory jf = new JacksonFactory();
            	JsonParser jp = jf.createJsonParser(jsonArray.getString(i));
            	NFTInfo nftInfo = jp.parse(NFTInfo.class);
                nftInfoList.add(nftInfo);
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateCamList failure - JSONEXCEPTION");
        } catch (IOException e) {
            Log.e(TAG, "updateCamList failure - I/O Exception");
        }
        
        return nftInfoList;
    }    
    
    /**
     * onNFTInfoReceived is called either synchronously from getNftList or later from the receiver
     * after a server fetch.
     */
    public interface Listener {
        public void onNFTInfoReceived(ArrayList<NFTInfo> nftInfoList);
        public void onGetNftInfoFail();
        
        public void onSendNftSuccess();
        public void onSendNftFail();
    }
}
