/*
 * Records microphone audio as 16-bit mono PCM at 8000 Hz and sends it to a camera's cloud endpoint
 * in one of two ways, chosen by the camera's protocol version. For version 1.3 and above,
 * prepare() asks the server for an audio session and announces its download URL over XMPP. It then
 * opens a chunked POST, and each recorded segment is streamed into it; stop() closes the stream
 * and reset() deletes the session. Below 1.3, segments are appended to numbered WAV files on
 * external storage, and roughly every ten segments the file is finished, uploaded as a multipart
 * form and replaced by a new one. A background task builds the AudioRecord, whose periodic
 * notifications drive the reads. Callers go through prepare(), start(), stop() and reset() in that
 * order, guarded by mState, while single-thread executors keep each stream's read, write and
 * upload steps in submission order.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.VideoState;
import com.altara.FusionHome.xmpp.XmppHelper;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Maps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PttRecorder {
	private static final String TAG = "PttRecorder";
	private static final String ERROR_TITLE = "Push To Talk Error";
	/**
	 * Codes passed to PttRecorderListener.onInitializedError, one per failing stage of setup or
	 * upload.
	 */
	public static final int ERR_PTT_GET_SESSION_TIMEOUT = 511;
	public static final int ERR_PTT_GET_SESSION_FAIL = 512;
	public static final int ERR_PTT_UPLOAD_AUDIO_FAIL = 513;
	public static final int ERR_PTT_NOTIFY_CAM_TIMEOUT = 514;
	public static final int ERR_PTT_INIT_RECORDER_FAIL = 515;
	public static final int ERR_PTT_INIT_FAIL = 516;
	/**
	 * Milliseconds of audio per notification period; at 8000 Hz this gives 960 frames per segment.
	 */
	private static final int TIMER_INTERVAL = 120;
	/**
	 * Number of passes over SAMPLERATES that getAudioRecorder makes before it settles on ERROR.
	 */
	private static final int TRY_INIT_TIMES = 3;
    private static final int AUDIOSOURCE = MediaRecorder.AudioSource.MIC;
    /**
     * Only one rate is listed, so each pass of the init loop tries just 8000 Hz.
     */
    private static final int[] SAMPLERATES = { 8000 };
    private static final int AUDIOFORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELCONFIG = AudioFormat.CHANNEL_IN_MONO;
    
    private Context mContext = null;
    private Cam mCam;
    private VideoState mVideoState;
    private SettingsManager mSettingsManager;
    private AudioRecord mAudioRecorder; // Audio return from the microphone
    /**
     * Written both by the background init task and by the public lifecycle methods; every public
     * method branches on it.
     */
    private State mState = State.INITIALIZING;
    private String mFilePath;
    private RandomAccessFile mRandomAccessWriter;
    private String mUploadUrl = null;
    private String mUploadPrefix = null;
    
    private short mBitsPerSample;
    private short mChannels;
    /**
     * Bits per second, used by closeWavFile to turn payload bytes into seconds; 16 bits times 8000
     * Hz gives 128000.
     */
    private double mBitrate;
    /**
     * PCM bytes written into the current WAV file; reset by openWavFile and used to patch the
     * header sizes on close.
     */
    private int mPayloadSize = 0;
    /**
     * One period of audio, allocated in prepare() and filled once by the first read in start().
     */
    private byte mBuffer[];
    /**
     * Index used in both the local file name and the upload name; closeWavFile increments it after
     * each file.
     */
    private int mFileCount = 0;
    /**
     * Counts segments read since prepare(); it drives WAV file rotation, the segment ID in stream
     * logs and log throttling.
     */
    private int mReadCount = 0;
    private int mSampleRate; 
    /**
     * Frames between position notifications, and so the size of every read segment.
     */
    private int mPeriodInFrames; // Update Period in frames
    /**
     * Set by getAudioSession and cleared by deleteAudioSession; the streaming runnables do nothing
     * while it is null.
     */
    private String mCloudSessionId = null;
    
 // Upload to cloud support
    private final ExecutorService mUploadExecutor = Executors.newFixedThreadPool(1);
    /**
     * A single thread, so segment reads run one at a time and in notification order.
     */
    private final ExecutorService mReadExecutor = Executors.newFixedThreadPool(1);
    /**
     * Created only for protocol versions below 1.3; all WAV file work is serialised on it.
     */
    private ExecutorService mWriteExecutor;
    /**
     * Set by openAudioConnection and cleared by closeAudioConnection; it is touched only by tasks
     * on mUploadExecutor.
     */
    private HttpURLConnection mUploadAudioConnection = null;
    private BufferedOutputStream mAudioOutputStream = null;
    
    // Register an listener to get the event "Initiialized Error"
    public void addListener(PttRecorderListener listener){
    	// Only one listener is held, so a later call replaces the earlier one.
    	mListener = listener;
    }
    
    /**
     * onInitializedError receives one of the ERR_PTT codes; onNotInitialized is called when
     * prepare() runs before the background init has finished.
     */
    public interface PttRecorderListener {
    	public void onInitializedError(int err);
    	public void onNotInitialized();
	}
	private PttRecorderListener mListener;
    
	public enum State
	{
		INITIALIZING("INITIALIZING", 0), READY("READY", 1), RECORDING("RECORDING", 2), ERROR("ERROR", 3), STOPPED("STOPPED", 4);
		private String stringValue;
		private int intValue;
		private State(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
	
		@Override
		public String toString() {
			return stringValue;
		}
		
		/**
		 * Compares by string value; each constant has a distinct string, so this matches comparing
		 * the constants themselves.
		 */
		public boolean isState(State m)
		{
			return this.toString().equals(m.toString());
		}
	}
	
	/**
	 * The recorder is built on a background task, so mState is usually still INITIALIZING when the
	 * constructor returns.
	 */
	public PttRecorder(Context context, Cam cam, VideoState videoState) {
		mContext = context;
    	mCam = cam;
    	mVideoState = videoState;
    	
    	// Get setting info
    	mSettingsManager = SettingsManager.getInstance(mContext);
    	mUploadUrl = mSettingsManager.getAudioUploadUrl();
    	
    	// The same 1.3 threshold picks streaming or WAV mode in prepare, stop, reset and the
    	// periodic read.
    	if (mCam.getProtocolVersion() < 1.3F) {
    		mWriteExecutor = Executors.newFixedThreadPool(1);
    	}
    	
    	getAudioRecorder();
    	Log.d(TAG, "new PttRecorder(): mState=" + mState.toString());
	}
    
	// Initialize the AudioRecord with a supported format in the background
    private void getAudioRecorder(){
    	// Runs the init loop off the calling thread; the returned string is just the final state
    	// name.
    	new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
    	    	// The labelled block lets the READY check leave both nested loops at once.
    	    	loop:{
    	    		for (int k = 0; k < TRY_INIT_TIMES; k++) {
    		    		for (int i = 0; i < SAMPLERATES.length; i++) {
    		    			// Once a recorder has initialised, the next iteration exits, so the
    		    			// loop ends at the first success.
    		    			if (mState.isState(State.READY)) {
    		    				break loop; // Already in ready state
    		 	        	}
    		    			
    		    			mState = State.INITIALIZING;
    		 	        	// Both fixed by the constants: 16 bits per sample and one channel.
    		 	        	mBitsPerSample = (AUDIOFORMAT == AudioFormat.ENCODING_PCM_16BIT) ? (short)16 : (short)8;
    		 	        	mChannels = (CHANNELCONFIG == AudioFormat.CHANNEL_IN_MONO) ? (short)1 : (short)2;
    		 	        	mSampleRate = SAMPLERATES[i];
    		 	        	// Dividing by the sample period is the same as multiplying by the
    		 	        	// rate: 16 / (1/8000) = 128000.
    		 	        	mBitrate = mBitsPerSample/(1/(double)SAMPLERATES[i]);
    	 	    			// 8000 * 120 / 1000 = 960 frames per notification.
    	 	    			mPeriodInFrames = mSampleRate * TIMER_INTERVAL / 1000;
    		 	        	// Room for two periods: 960 * 2 * 1 * 16 / 8 = 3840 bytes.
    		 	        	int bufferSize = mPeriodInFrames * 2 * mChannels * mBitsPerSample / 8; // Normal Setting
    		 	        	int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, CHANNELCONFIG, AUDIOFORMAT);
    		 	        	// When the device needs more, the buffer grows and the period becomes
    		 	        	// half of it; a minimum of 8192 bytes gives 8192 / 4 = 2048 frames.
    		 	        	if (bufferSize < minBufferSize) {
    		 	        		bufferSize = minBufferSize;
    		 	        		mPeriodInFrames = bufferSize / (mBitsPerSample * 2 * mChannels / 8);
    		 	        	}
    		        		Log.d(TAG, "getAudioRecorder(): audioSource=" + AUDIOSOURCE 
    		        				+ ", sampleRate=" + mSampleRate
    		        				+ ", audioFormat=" + AUDIOFORMAT
    		        				+ ", channelConfig=" + CHANNELCONFIG
    		        				+ ", mBufferSize=" + bufferSize);
    		    			
    			    		try {
    			    			// An earlier recorder, ready or failed, gives back the microphone
    			    			// before the next one is made.
    			    			if (mAudioRecorder != null) {
    			    				mAudioRecorder.release();
    			    			}
    	    					// A recorder that fails to initialise stays in mAudioRecorder, so
    	    					// the check after the loops still has an object to query.
    	    					mAudioRecorder = new AudioRecord(
    	    							AUDIOSOURCE,
    	    			        		mSampleRate,
    		    			        	CHANNELCONFIG,
    		    			        	AUDIOFORMAT,
    					        		bufferSize
    	    					);
    			    			
    			    			Log.d(TAG, "mAudioRecorder.getState= " + mAudioRecorder.getState());
    			    			
    				        	// Throwing jumps to the catch, which moves on to the next rate or
    				        	// pass.
    				        	if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
    				            	throw new Exception("Audio initialization failed");
    				        	} else {
    				        		// The listener and period are attached only to a recorder that
    				        		// initialised, so only that one produces notifications.
    				        		mState = State.READY;
    					            mAudioRecorder.setRecordPositionUpdateListener(mRecordListener);
    					            mAudioRecorder.setPositionNotificationPeriod(mPeriodInFrames);
    				        	}
    			    		} catch (Exception e) {
    				            e.printStackTrace();
    				            Log.e(TAG, "Unknown error occurred while initializing recording: " + e.getMessage());
    				            continue;
    			    		}
    		    		}
    	    		}
                }
    			
    			// After all passes, a recorder still not initialised leaves the object in ERROR,
    			// which prepare() reports.
    			if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
    				mState = State.ERROR;
    			}
	    		Log.d(TAG, "getAudioRecorder: AudioRecorder initialized, mState=" + mState.toString());

                return mState.toString();
            }
          }.execute(null, null, null);
    }
    
	/**
	 * In ERROR it reports ERR_PTT_INIT_RECORDER_FAIL and frees the recorder; in READY it sizes the
	 * buffer and opens the upload path for the camera's mode.
	 */
	public void prepare() {
    	Log.d(TAG, "prepare(): mState=" + mState.toString());
        if (mState.isState(State.ERROR)) {
        	Log.d(TAG, "ERROR occurs");
        	if (mListener != null) {
        		mListener.onInitializedError(ERR_PTT_INIT_RECORDER_FAIL);
        	}
        	if (mAudioRecorder != null) {
        		mAudioRecorder.release();
        	}
        } else if (mState.isState(State.READY)){
        	// One period in bytes: 960 * 16 / 8 * 1 = 1920.
        	mBuffer = new byte[mPeriodInFrames * mBitsPerSample / 8 * mChannels];
        	
        	if (mCam.getProtocolVersion() >= 1.3F) {
        		mReadCount = 0;
        		// Both tasks go on mUploadExecutor, so openAudioConnection runs only after
        		// getAudioSession has finished and can see the session ID; if none was obtained,
        		// it returns early.
        		getAudioSession();
        		openAudioConnection();
        	} else {
        		mFileCount = 0;
        		mReadCount = 0;
        		mPayloadSize = 0;
        		// A millisecond timestamp, so upload names from separate recordings differ.
        		mUploadPrefix = String.format(Locale.US, "audio%d", System.currentTimeMillis());
        		// Queued on mWriteExecutor, so the header is written before any segment is
        		// appended.
        		openFirstWavFile();
        	}
        } else if (mState.isState(State.INITIALIZING)){
        	Log.d(TAG, "The audioRecorder is not yet initialized.");	
        	mListener.onNotInitialized();
        }
    }
    
    /**
     * Acts only from READY; the bytes of this first read stay in mBuffer and are neither written
     * nor sent.
     */
    public void start() {
    	Log.d(TAG, "start(): mState=" + mState.toString());
		if (mState.isState(State.READY)){
			mAudioRecorder.startRecording();
			mState = State.RECORDING;
			mAudioRecorder.read(mBuffer, 0, mBuffer.length);
        }
    }

    /**
     * Acts only while RECORDING; the stream or the last file is closed behind the work already
     * queued.
     */
    public void stop() {
    	Log.d(TAG, "stop(): mState=" + mState.toString());
        if (mState.isState(State.RECORDING)){
            mAudioRecorder.stop();
            mState = State.STOPPED;
            
            if (mCam.getProtocolVersion() >= 1.3F) {
            	// Queued behind writes already submitted to mUploadExecutor, so those segments go
            	// out before the body is closed.
            	mUploadExecutor.submit(closeAudioConnection);
            } else {
	            // Close the last wav file
	            closeLastWavFile();
            }
        } 
    }

    /**
     * From STOPPED it returns to READY so prepare() can run again; in streaming mode the DELETE is
     * queued after the close. INITIALIZING stays put, and any other state is marked ERROR and init
     * starts over.
     */
    public void reset() {
		Log.d(TAG, "reset(): mState=" + mState.toString());
        if (mState.isState(State.STOPPED)){
        	if (mCam.getProtocolVersion() >= 1.3F) {
        		mUploadExecutor.submit(deleteAudioSession);
        	}
            mState = State.READY;
        } else if (mState.isState(State.INITIALIZING)){
        	mState = State.INITIALIZING;
        } else {
        	mState = State.ERROR;
        	// mState was just set to ERROR, so the init loop does not exit early and builds a new
        	// recorder.
        	getAudioRecorder(); // Re-init again
        }
    }

    /**
     * Frees the recorder; the executors are left as they are.
     */
    public void release() {
    	if (mAudioRecorder != null) {
    		mAudioRecorder.release();
    	}
    }
    
    /**
     * POSTs to the camera's audio endpoint, reads the "session" field from the JSON reply and then
     * announces it over XMPP.
     */
    private void getAudioSession() {
    	mUploadExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	HttpResponse response = null;
            	
				String requestUrl = mCam.getHttpPrefix() + mSettingsManager.getHttpServer().getHost()
        			+ "/api/" + mSettingsManager.getHttpVersion()
        			+ "/cam/" + mCam.getCamId()
        			+ "/audio";
        		Log.d(TAG, "getAudioSession: url=" + requestUrl);
        		try {
					// Only a timeout is caught here; it reports ERR_PTT_GET_SESSION_TIMEOUT and
					// leaves response null.
					response = HttpUtil.sendHttpRequestWithCookie(requestUrl, "POST", null, mSettingsManager.getHttpServer().getCookie());
				} catch (SocketTimeoutException e) {
					Log.e(TAG, "getAudioSession: failed - SocketTimeoutException, url=" + requestUrl);
					if (mListener != null) {
						mListener.onInitializedError(ERR_PTT_GET_SESSION_TIMEOUT);
					}
				}
				
				if (response == null) {
		    		Log.e(TAG, "getAudioSession: failed - no HTTP response");
		    	} else {
	        		Log.d(TAG, "getAudioSession: HTTP result=" + HttpUtil.printNetHttpStatus(response));
	        		
					if (response.isSuccessStatusCode()) {
						// Get session Id and push to cloud
						try {
							String httpEntityContent = HttpUtil.getNetHttpResponse(response);
							JSONObject result = new JSONObject(httpEntityContent);
							// A missing or non-string "session" throws, and the catch below
							// reports ERR_PTT_GET_SESSION_FAIL.
							mCloudSessionId = (String)result.get("session");
			        		Log.d(TAG, "getAudioSession: success - mCloudSessionId=" + mCloudSessionId);
			        		
			        		// Runs only once a session ID has been parsed, so the announced URL
			        		// always contains one.
			        		notifyAudioSession();
			        	} catch (Exception e) {
			        		e.printStackTrace();
			        		if (mListener != null) {
			        			mListener.onInitializedError(ERR_PTT_GET_SESSION_FAIL);
			        		}
			        	}
	        			
					} else if (mListener != null) {
						mListener.onInitializedError(ERR_PTT_GET_SESSION_FAIL);
					}
					
					// The response is disconnected after both success and failure.
					try {
						response.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
	        		Log.d(TAG, "getAudioSession - OUT");
		    	}
        	}
    	});
    }
    
    /**
     * Sends the camera an XMPP message with the session's download URL, passing 1.0 where
     * uploadWavFile passes the clip duration.
     */
    private void notifyAudioSession() {
    	// Run the following piece of code in background
	      new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... arg0) {
	        		String downloadUrl = mCam.getHttpPrefix() + mSettingsManager.getHttpServer().getHost()
					+ "/api/" + mSettingsManager.getHttpVersion()
					+ "/cam/" + mCam.getCamId()
					+ "/audio/" + mCloudSessionId;
					Log.d(TAG, "notifyAudioSession: downloadUrl="+ downloadUrl);
					XmppHelper.notifyAudioUploaded(mContext, mCam.getXmppId(), mVideoState.session, mCam.getPassword(), downloadUrl, 1.0);
					
					return null;
				}	
	      }.execute();
    }
    
    /**
     * Opens a chunked POST, so audio is sent as it is written without knowing the total length;
     * chunks are 1024 bytes.
     */
    private void openAudioConnection() {
    	mUploadExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	if (mCloudSessionId == null) {
            		Log.d(TAG, "openAudioConnection: mCloudSessionId is null");
            		return;
            	}
            	
            	String requestUrl = mCam.getHttpPrefix() + mSettingsManager.getHttpServer().getHost()
        			+ "/api/" + mSettingsManager.getHttpVersion()
        			+ "/cam/" + mCam.getCamId()
        			+ "/audio/" + mCloudSessionId;
            	Log.d(TAG, "openAudioConnection: url=" + requestUrl);
    			try {
					URL url = new URL(requestUrl);
					mUploadAudioConnection = (HttpURLConnection) url.openConnection();
					mUploadAudioConnection.setRequestMethod("POST");
					mUploadAudioConnection.setDoOutput(true);
	                mUploadAudioConnection.setChunkedStreamingMode(1024);
					mUploadAudioConnection.setRequestProperty("Content-Type", "application/octet-stream");
					mUploadAudioConnection.setRequestProperty("Connection", "Keep-Alive");
					mUploadAudioConnection.setRequestProperty("Cookie", mSettingsManager.getHttpServer().getCookie());
					// Getting the output stream starts the request; any failure leaves
					// mAudioOutputStream null, which the check below handles.
					mAudioOutputStream = new BufferedOutputStream(mUploadAudioConnection.getOutputStream());
            	} catch (UnknownHostException e) {
            		Log.e(TAG, "openAudioConnection: failed - empty domain in url");
                    e.printStackTrace();
            	} catch (MalformedURLException e) {
                    e.printStackTrace();
            	} catch (IOException e) {
					e.printStackTrace();
				}
            	// Without a body nothing can be sent: the connection is let go, and the user is told
            	// rather than left talking into nothing.
            	if (mAudioOutputStream == null) {
            		if (mUploadAudioConnection != null) {
            			mUploadAudioConnection.disconnect();
            			mUploadAudioConnection = null;
            		}
            		if (mListener != null) {
            			mListener.onInitializedError(ERR_PTT_UPLOAD_AUDIO_FAIL);
            		}
            	}
        	}
    	});
    }
    
    /**
     * Appends one segment to the open POST body and flushes it so it leaves at once; segmentID is
     * used only in logs.
     */
    private void writeAudioConnection(final byte[] audioSegment, final int segmentID) {
    	mUploadExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	// With no session or stream, the segment is dropped.
            	if ((mCloudSessionId == null) || (mUploadAudioConnection == null) || (mAudioOutputStream == null)) {
            		return;
            	}
            	
            	try {
            		mAudioOutputStream.write(audioSegment);
                	if ((segmentID % 10) == 0) {
                		Log.d(TAG, "writeAudioConnection: [" + segmentID + "] flush audio segment");
                	}
                	mAudioOutputStream.flush();
            	} catch (UnknownHostException e) {
            		Log.d(TAG, "writeAudioConnection: [" + segmentID + "] failed - empty domain in url");
                    e.printStackTrace();
            	} catch (MalformedURLException e) {
            		Log.d(TAG, "writeAudioConnection: [" + segmentID + "] failed - malformedURLException");
                    e.printStackTrace();
            	} catch (IOException e) {
            		Log.d(TAG, "writeAudioConnection: [" + segmentID + "] failed - IOException");
					e.printStackTrace();
				}
        	}
    	});
    }

	/**
	 * Closing the stream ends the chunked body, and reading the response code completes the
	 * request before it is disconnected.
	 */
	private Runnable closeAudioConnection = new Runnable() {
		public void run() {
        	if ((mCloudSessionId == null) || (mUploadAudioConnection == null) || (mAudioOutputStream == null)) {
        		return;
        	}
        	
		    try {
		    	mAudioOutputStream.close();
            	
		    	if (mUploadAudioConnection != null) {
		    		int result = HttpUtil.getHttpResponseCode(mUploadAudioConnection);
		    		Log.d(TAG, "closeAudioConnection: HTTP result=" + result + " ("
	        			+ mUploadAudioConnection.getResponseMessage() + ")");
		    		mUploadAudioConnection.disconnect();
		    	}
		    } catch (IOException e) {
		        Log.e(TAG, "closeAudioConnection: failed - " + e.getMessage());
		    }
		    
		    // Both fields are cleared even after a failure, so later writes are skipped and a new
		    // open starts fresh.
		    mUploadAudioConnection = null;
		    mAudioOutputStream = null;
		}
	};
	
	/**
	 * Sends DELETE for the current session; the ID is cleared only when a response arrives.
	 */
	private Runnable deleteAudioSession = new Runnable() {
		public void run() {
        	if (mCloudSessionId == null) {
        		return;
        	}
        	
        	HttpResponse response = null;
        	
        	String requestUrl = mCam.getHttpPrefix() + mSettingsManager.getHttpServer().getHost()
        			+ "/api/" + mSettingsManager.getHttpVersion()
        			+ "/cam/" + mCam.getCamId()
        			+ "/audio/" + mCloudSessionId;
        	Log.d(TAG, "deleteAudioSession: url=" + requestUrl);
        	try {
				response = HttpUtil.sendHttpRequestWithCookie(requestUrl, "DELETE", null, mSettingsManager.getHttpServer().getCookie());
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "deleteAudioSession: failed - SocketTimeoutException, url=" + requestUrl);
			}
			
			if (response == null) {
	    		Log.e(TAG, "deleteAudioSession: failed - no HTTP response");
	    	} else {
        		Log.d(TAG, "deleteAudioSession: HTTP result=" + HttpUtil.printNetHttpStatus(response));
        		
				if (response.isSuccessStatusCode()) {
					Log.d(TAG, "deleteAudioSession: success");
				}
				
				try {
					response.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
					
				mCloudSessionId = null;
	    	}
		}
	};

	
	// An AudioRecord.OnRecordPositionUpdateListener interface 
	// The method "onPeriodicNotification" will be called whenever you reach the period you set by
	// AudioRecord.setPositionNotificationPeriod, passing you the AudioRecord object as its parameter.
	private AudioRecord.OnRecordPositionUpdateListener mRecordListener = new AudioRecord.OnRecordPositionUpdateListener() {
		@Override
		public void onMarkerReached(AudioRecord recorder) {
			mRecordListener.onMarkerReached(recorder);	
		}

		// Each period hands the read to mReadExecutor, so this callback returns without blocking.
		@Override
		public void onPeriodicNotification(AudioRecord recorder){
			if (mState.isState(State.RECORDING) == false) {
				Log.w(TAG, "onPeriodicNotification called when not recording, state:" + mAudioRecorder.getState());
			} else{
				mReadExecutor.submit(new Runnable() {
					// Allocated when the task is submitted, one period long: 1920 bytes with the
					// default period.
					byte[] buffer = new byte[mPeriodInFrames*mBitsPerSample/8*mChannels];
		            @Override
		            public void run() {
		    			// Returns the number of bytes read, or a negative error code.
		    			int numOfBytes = mAudioRecorder.read(buffer, 0, buffer.length);
		    			// Only the bytes read are sent or written; an error code gives none.
		    			byte[] segment = Arrays.copyOf(buffer, Math.max(numOfBytes, 0));
		    			
		    			// Streams the segment in 1.3+ mode; otherwise appends it to the current
		    			// WAV file.
		    			if (mCam.getProtocolVersion() >= 1.3F) {
		    				writeAudioConnection(segment, mReadCount);
		    			} else {
		    				writeWavFile(segment);
		    				// Rotation follows the write on the same executor, so segment 10 lands
		    				// in file 0: file 0 holds segments 0 to 10 and file 1 holds 11 to 20.
		    				if ((mReadCount != 0) && ((mReadCount % 10) == 0) && (mState.isState(State.RECORDING) == true)) { // 10 * 120 = 1200 ms 
								closeAndOpenWavFile();										
							}
		    			}
		    			
	        			// Logs one read in ten, along with the byte count returned.
	        			if ((mReadCount % 10) == 0) {
	        				Log.d(TAG, "onPeriodicNotification: [" + mReadCount + "] read audio segment, size=" + numOfBytes);
	        			}
	        			
		    			// Incremented only on the read thread, after the count has been used.
		    			mReadCount++;
		            }
		    	});
	    	}
	    }
	};
	
	/**
	 * Opens file 0 on mWriteExecutor, ahead of any queued write.
	 */
	private void openFirstWavFile() {
		mWriteExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	openWavFile();
        	}
    	});
    }
	
	/**
	 * Writes a 44-byte WAV header with zero sizes that closeWavFile patches; RandomAccessFile
	 * writes big-endian, so each numeric field is byte-reversed into the little-endian WAV order.
	 */
	private void openWavFile() {
		mFilePath = Environment.getExternalStorageDirectory() + "/recording-" + mFileCount + ".wav";
		Log.d(TAG, "openWavFile():   [" + mFileCount + "] filePath=" + mFilePath);
		mPayloadSize = 0;
    	
        // make random access file that can overwrite bytes
        try {
			mRandomAccessWriter = new RandomAccessFile(mFilePath, "rw");
			mRandomAccessWriter.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
			mRandomAccessWriter.writeBytes("RIFF");
			mRandomAccessWriter.writeInt(0); // Final file size not known yet, write 0 
			mRandomAccessWriter.writeBytes("WAVE");
			mRandomAccessWriter.writeBytes("fmt ");
			mRandomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
			mRandomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
			mRandomAccessWriter.writeShort(Short.reverseBytes(mChannels));// Number of channels, 1 for mono, 2 for stereo
			mRandomAccessWriter.writeInt(Integer.reverseBytes(mSampleRate)); // Sample rate
			// 8000 * 1 * 16 / 8 = 16000 bytes per second; block align below is 2.
			mRandomAccessWriter.writeInt(Integer.reverseBytes(mSampleRate*mChannels*mBitsPerSample/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
			mRandomAccessWriter.writeShort(Short.reverseBytes((short)(mChannels*mBitsPerSample/8))); // Block align, NumberOfChannels*BitsPerSample/8
			mRandomAccessWriter.writeShort(Short.reverseBytes(mBitsPerSample)); // Bits per sample
			mRandomAccessWriter.writeBytes("data");
			mRandomAccessWriter.writeInt(0); // Data chunk size not known yet, write 0            	
        } catch (FileNotFoundException e) {
        	Log.e(TAG, "writeWavFile:  [" + mFileCount + "] failed to find wav file");
			e.printStackTrace();
			// A missing file is reported to the listener, while other I/O errors are only logged.
			if (mListener != null) {
				mListener.onInitializedError(ERR_PTT_UPLOAD_AUDIO_FAIL);
			}
		} catch (IOException e) {
			Log.e(TAG, "writeWavFile:  [" + mFileCount + "] failed to open wav file");
			e.printStackTrace();
		} 
	}
	
	/**
	 * Appends to whichever file is open when the task runs, so a segment queued after a rotation
	 * goes into the new file.
	 */
	private void writeWavFile(final byte[] buffer) {
		mWriteExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	try {
					mRandomAccessWriter.write(buffer);
					// Counted only after a successful write, so the header sizes match the bytes
					// actually stored.
					mPayloadSize += buffer.length;
				} catch (IOException e) {
					Log.e(TAG, "writeWavFile:  [" + mFileCount + "] failed to write wav file");
					e.printStackTrace();
				}
        	}
    	});
    }
	
	/**
	 * POSTs a multipart form of fixed fields and the WAV file, then sends the "url" from the JSON
	 * reply to the camera over XMPP with the clip duration.
	 */
	private void uploadWavFile(final Integer uploadCount, final String uploadPath, final Double uploadDur) {
		mUploadExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	HttpTransport httpTransport = new NetHttpTransport();
                HttpRequestFactory requestFactory = httpTransport.createRequestFactory();
                File inFile = new File(uploadPath);
                // For example audio<timestamp>-3.wav for the fourth file of a recording.
                String uploadName = mUploadPrefix + "-" + String.valueOf(uploadCount) + ".wav";
        		Log.d(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] uploadPath=" + uploadPath
        				+ ", uploadName=" + uploadName + ", uploadDur=" + String.valueOf(uploadDur));

                HttpResponse response = null;
                // A HashMap, so the order of the form fields is not fixed.
                Map<String, String> parameters = Maps.newHashMap();
                parameters.put("Action", "Upload");
                parameters.put("User", "UniEye");
                parameters.put("Session", mCam.getCamId());
                parameters.put("file", uploadName);
                parameters.put("submit", "send");
                MultipartContent multipartContent = new MultipartContent().setMediaType(
                        new HttpMediaType("multipart/form-data").setParameter("boundary", "__END_OF_PART__"));
                
                for (String name : parameters.keySet()) {
                    MultipartContent.Part part = new MultipartContent.Part(new ByteArrayContent(null, parameters.get(name).getBytes()));
                    part.setHeaders(new HttpHeaders().set(
                            "Content-Disposition", String.format("form-data; name=\"%s\"", name)));
                    multipartContent.addPart(part);
                }

                FileContent fileContent = new FileContent("application/octet-stream", inFile);
                MultipartContent.Part part = new MultipartContent.Part(fileContent);
                part.setHeaders(new HttpHeaders().set("Content-Disposition",
                        String.format("form-data; name=\"file\"; filename=\"%s\"", uploadName)));
                multipartContent.addPart(part);
                
                try {
                	Log.i(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] uploading "
            				+ uploadName + " to " + mUploadUrl);
                	
                    HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(mUploadUrl), multipartContent);
                    request.getHeaders().setCookie(mSettingsManager.getHttpServer().getCookie());
                    // Gives up connecting after 10 seconds, which lands in the
                    // SocketTimeoutException catch.
                    request.setConnectTimeout(10000);
                    
                    response = request.execute();
                    
                    // The local file is deleted here before the early return, just as it is after
                    // the catch blocks.
                    if (response == null) {
                    	Log.e(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] failed - no HTTP response");
                    	inFile.delete();
                    	return;
                    }

                    if (!response.isSuccessStatusCode()) { // Unable to upload, log the failure
                    	String message = response.parseAsString();
                    	Log.e(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] failed - message=" + message);
                    } else {
                    	String message = response.parseAsString();
                    	Log.d(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] success - message=" + message);
                    	
                    	JSONObject result = new JSONObject(message);
                        String downloadUrl = result.getString("url");
                        Log.i(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] download is available at " + downloadUrl);
                        
                        // The message is sent only when the camera has an XMPP ID.
                        if (mCam.getXmppId().isEmpty() == false) {
                        	// Send notification to app through by XMPP
                        	XmppHelper.notifyAudioUploaded(mContext, mCam.getXmppId(), mVideoState.session, mCam.getPassword(), downloadUrl, uploadDur);
			        	}
                    }
                } catch (SocketTimeoutException e) {
            		Log.e(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] failed - SocketTimeoutException, url=" + mUploadUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] failed - invalid JSON format");
					e.printStackTrace();
				} catch (NullPointerException e) {
			    	Log.e(TAG, "uploadWavFile: [" + String.valueOf(uploadCount) + "] failed - invalid HTTP response");
			    	e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
                
                // Delete file regardless of the upload/download result
                inFile.delete();
        	}
    	});
    }
	
	/**
	 * Close and open run as one task, so no write can slip between them into a finished file.
	 */
	private void closeAndOpenWavFile() {
		mWriteExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	closeWavFile();
    			
    			openWavFile();
        	}
    	});
    }
	
	/**
	 * Finishes and uploads the last file after stop(), with no new file opened.
	 */
	private void closeLastWavFile() {
		mWriteExecutor.submit(new Runnable() {
            @Override
            public void run() {
            	closeWavFile();
        	}
    	});
    }
	
	/**
	 * Patches the two size fields, closes the file and, if it can be read, queues it for upload;
	 * otherwise it deletes it.
	 */
	private void closeWavFile()
    {
    	Log.d(TAG, "closeWavFile() - IN");
        try {
			mRandomAccessWriter.seek(4); // Write size to RIFF header
			// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus payload,
			// e.g. 19200 bytes of PCM gives 19236.
			mRandomAccessWriter.writeInt(Integer.reverseBytes(36 + mPayloadSize));
			// Offset 40 is the data chunk's size field, right after "data" at offset 36.
			mRandomAccessWriter.seek(40); // Write size to Subchunk2Size field
			mRandomAccessWriter.writeInt(Integer.reverseBytes(mPayloadSize));
			mRandomAccessWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "closeWavFile:  [" + mFileCount + "] failed to close wav file");
			e.printStackTrace();
		}
        
        File recordFile = new File(mFilePath);
		if (recordFile.canRead()) {
    		Integer uploadCount = mFileCount;
    		String uploadPath = mFilePath;
    		// Seconds of audio: 19200 * 8 / 128000 = 1.2.
    		Double uploadDur = (double)(mPayloadSize * 8)/mBitrate;
    		Log.d(TAG, "closeWavFile:  [" + mFileCount + "] payloadSize=" + mPayloadSize + ", uploadDur=" + uploadDur);
    		uploadWavFile(uploadCount, uploadPath, uploadDur);
		} else {
			Log.e(TAG, "closeWavFile:  [" + mFileCount + "] failed to read wav file");
			new File(mFilePath).delete();
		}
		
		// Incremented whether or not the file was uploaded, so the next openWavFile uses a new
		// name.
		mFileCount++;
    }
}
