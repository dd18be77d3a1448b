/*
 * Probes cameras directly on the local network with GET requests to each camera's /getCameraInfo.
 * testLocalCam runs one probe per online camera on a pool of MAX_THREAD threads and records a true
 * or false local flag per camera ID. getLiveLocalInfo probes one camera on a new thread and
 * broadcasts the parsed result or the error through LocalBroadcastManager. Each probe runs
 * GetLocalInfoRunnable, which routes its outcome by action string to the success or error path.
 */
package com.altara.FusionHome.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.cam.CamResponseHelper;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.util.HttpUtil;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TestLocalManager {
    private static String TAG = "TestLocalManager";
    /**
     * Maps camera ID to a local flag and is obtained from CamsManager at construction. Pool
     * threads write to it at the same time.
     */
    private ConcurrentHashMap<String, Boolean> mLocalsList;
    private CamsManager mCamsManager;
    private Context mContext;
    private CamResponseHelper mCamResponseHelper;
    private ExecutorService mExecutorService;
	/**
	 * Holds the futures of the latest test run; isPreviousCompleted reads them to avoid
	 * overlapping runs.
	 */
	private CopyOnWriteArrayList<Future> mFutureList = new CopyOnWriteArrayList<Future>();
    private static TestLocalManager sInstance;
	private static int MAX_THREAD = 5;
	/**
	 * Passed as the timeout argument of every probe request.
	 */
	private static int CURL_TIME_OUT = 3000;

    private TestLocalManager(Context context) {
        Log.d(TAG, "new TestLocalManager: context= " + context);
        mContext = context;
        mCamsManager = CamsManager.getInstance(context);
        mCamResponseHelper = CamResponseHelper.getInstance(context);
        mLocalsList = mCamsManager.getLocalsList();
    }

    /**
     * The first caller's context is the one kept, and later contexts are ignored.
     */
    public static TestLocalManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TestLocalManager(context);
        }

        return sInstance;
    }

	/**
	 * The index is used only in log messages.
	 */
	private class GetLocalInfoRunnable implements Runnable {
		private String action; // request action
		private String url; // the request URL
		private String camId; // camera ID
		private String name; // camera name
		private int index; // index of the camera in the cams' list

		/**
		 * Constructor of GetLocalInfoRunnable.
		 *
		 * @param action request action
		 * @param url the request URL
		 * @param camId camera ID
		 * @param name camera name
		 * @param index index of the camera in the cams' list
		 */
		public GetLocalInfoRunnable(String action, String url,
									String camId, String name, int index) {
			this.action = action;
			this.url = url;
			this.camId = camId;
			this.name = name;
			this.index = index;
		}

		@Override
		public void run() {
			Log.d(TAG, "(tid=" + Thread.currentThread().getId() + ") "
					+ "GetLocalInfoRunnable - IN: [" + index + "] camId=" + camId
					+ ", name=" + name + ", url=" + url + ", action=" + action);
			HttpResponse res = null;

			/* create a HttpResquest and send the request to the camera */
			try {
				// A timeout is reported as an error with status -1, error 0 and a null body. It
				// returns early because there is no response to disconnect.
				res = HttpUtil.sendCamNetHttpRequest(url, "GET", null,
						CURL_TIME_OUT);
			} catch (SocketTimeoutException e) {
				processErrorResponse(action, -1, 0, null, camId);
				return;
			}

			/* check the HttpRequest's returned HttpResponse */
			if (res == null) {
				processErrorResponse(action, -1, 0, null, camId);
			} else {
				Log.d(TAG, "GetLocalInfoRunnable: [" + index
						+ "] result=" + HttpUtil.printNetHttpStatus(res));
				int code = res.getStatusCode();
				String responseBody = HttpUtil.getNetHttpResponse(res);

				// Any non-success status is reported with status -1, so the real HTTP code is not
				// passed on.
				if (res.isSuccessStatusCode()) {
					Log.d(TAG, "GetLocalInfoRunnable: [" + index + "] "
							+ camId + " may be local, name=" + name);
					processSuccessResponse(action, code, responseBody, camId);
				} else {
					processErrorResponse(action, -1, 0, null, camId);
				}

				try {
					// Disconnect runs after the handlers, and its failure is only printed.
					res.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "GetLocalInfoRunnable - OUT: [" + index + "] camId="
						+ camId + ", name=" + name + ", action=" + action);
			}
		}
	}

	/**
	 * Get live camera's local information.
	 *
	 * @param camInfo camera's information in JSON format
	 */
	public void getLiveLocalInfo(String camInfo) {
		Log.d(TAG, "getLiveLocalInfo - IN");
		// If the info cannot be parsed, nothing is probed and no broadcast is sent.
		Cam camera = Cam.parseCamInfo(camInfo);

		if (camera == null) {
			Log.e(TAG, "getLiveLocalInfo: info=" + camInfo);
		} else {
			/* create the HTTP get_live_local_info request */
			String prefix = camera.getHttpPrefix();
			String ip = camera.getIp();
			int port = camera.getPort();
			// This probe runs on a plain thread outside the pool, so it is not tracked in
			// mFutureList and does not count toward MAX_THREAD.
			String url = prefix + ip + ":" + port + "/getCameraInfo";

			/* launch a new thread to handle the request */
			new Thread(new GetLocalInfoRunnable(
					"action.HTTP.GET_LIVE_LOCAL_INFO",
					url, camera.getCamId(), camera.getName(), 0)).start();
		}
	}

	/**
	 * Does nothing unless on Wi-Fi and every future from the previous run is done or cancelled.
	 * Each run creates a new pool. Results only update mLocalsList; nothing is broadcast.
	 */
	public void testLocalCam() {
		Log.i(TAG, "testLocalCam - IN");

		/* check connectivity */
		if (!HttpUtil.isUsingWifi(mContext)) {
			return;
		}

		/* check previous test status */
		if (!isPreviousCompleted()) {
			return;
		}

		mExecutorService = Executors.newFixedThreadPool(MAX_THREAD);
		mFutureList.clear();

		for (Cam camera : mCamsManager.getCamsList()) {
			// indexOf returns the first equal element, so equal cameras would share an index in
			// the logs.
			int index = mCamsManager.getCamsList().indexOf(camera);

			/* state 0 means the camera is online */
			if (camera.getState() == 0) {
				String prefix = camera.getHttpPrefix();
				String url = prefix + camera.getIp() +
						":" + camera.getPort() + "/getCameraInfo";
				Future future = mExecutorService.submit(
						new GetLocalInfoRunnable("action.HTTP.GET_ALL_LOCAL_INFO",
								url, camera.getCamId(),
								camera.getName(), index));
				mFutureList.add(future);
			} else {
				Log.d(TAG, "testLocalCam: [" + index + "] " + camera.getCamId()
						+ " is offline, name=" + camera.getName());
			}
		}

		// shutdown accepts no new tasks but lets the submitted probes finish.
		mExecutorService.shutdown();
	}

	/**
	 * Check if the previous running test is completed.
	 * A future counts as completed when it is done or cancelled.
	 *
	 * @return true if the test is completed, false otherwise
	 */
	private boolean isPreviousCompleted() {
		// An empty list, as before the first run, counts as completed.
		boolean isCompleted = true;

		for (Future future : mFutureList) {
			if (!future.isDone() && !future.isCancelled()) {
				isCompleted = false;
				break;
			}
		}

		Log.d(TAG, "isPreviousCompleted - OUT: isCompleted=" + isCompleted);
		return isCompleted;
	}

	/**
	 * Actions other than these two are ignored.
	 */
	private void processSuccessResponse(String action, int code, String body, String camId) {
		Log.d(TAG, "processSuccessResponse: camId=" + camId + ", action=" + action);

		switch (action) {
			case "action.HTTP.GET_ALL_LOCAL_INFO":
				recvAllLocalInfo(action, body, camId);
				break;
			case "action.HTTP.GET_LIVE_LOCAL_INFO":
				recvLiveLocalInfoSucceed(action, body, camId);
				break;
		}
	}

	/**
	 * status and error matter only for the live probe. For the all-local test, the null body makes
	 * recvAllLocalInfo record false.
	 */
	private void processErrorResponse(
			String action, int status, int error, String body, String camId) {
		Log.d(TAG, "processErrorResponse: camId=" + camId + ", action=" + action);

		switch (action) {
			case "action.HTTP.GET_ALL_LOCAL_INFO":
				recvAllLocalInfo(action, body, camId);
				break;
			case "action.HTTP.GET_LIVE_LOCAL_INFO":
				recvLiveLocalInfoFailed(action, status, error, body);
				break;
		}
	}

	/**
	 * Every error path passes a null body, so the camera is marked not local. A success body is
	 * judged by parseLocalInfoResponse.
	 */
	private void recvAllLocalInfo(String action, String body, String camId) {
		boolean isLocal = false;

		if (body != null) {
			isLocal = mCamResponseHelper.parseLocalInfoResponse(body, camId);
		}

		if (isLocal) {
			mLocalsList.put(camId, true);
		} else {
			mLocalsList.put(camId, false);
		}

		Log.d(TAG, "recvAllLocalInfo: camId=" + camId + ", isLocal=" + isLocal);
	}

	private void recvLiveLocalInfoSucceed(String action, String body, String camId) {
		// This overload builds the Intent to broadcast and may return null, in which case nothing
		// is sent.
		Intent intent = mCamResponseHelper.parseLocalInfoResponse(action, body, camId);

		if (intent == null) {
			Log.e(TAG, "processSuccessResponse: intent is null, action=" + action);
		} else {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	private void recvLiveLocalInfoFailed(String action, int status, int error, String body) {
        Intent intent = mCamResponseHelper.parseErrorResponse(action, status, error, body);

        if (intent == null) {
			Log.e(TAG, "processErrorResponse: intent is null, action=" + action);
		} else {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
}
