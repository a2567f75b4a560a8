/*
 * Keeps a long-lived HTTP streaming connection to a push server open while the service runs, and
 * turns each pushed JSON message into an action in the app. Connectivity broadcasts and
 * shared-preference changes arrive on the main thread, where mHandler folds bursts of them into
 * one delayed restart, and startHttpComet uses the auto-update setting and the stored credentials
 * to decide whether a CometThread should run. The CometThread sends a GET with username/password
 * credentials, splits the response body into blank-line-separated chunks, skips keep-alive chunks
 * and posts each parsed Bundle back to mHandler. mHandler then either starts a quick sync refresh
 * in the background or forwards identity events to KiiClient's callback handler. The user name,
 * password and URL are static fields that the main thread writes and the thread reads, guarded by
 * mLock.
 */
package com.brivelor.sync.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.KiiClient;
import com.brivelor.sync.SyncPref;
import com.brivelor.sync.utils.HttpClientUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends Service {
    /**
     * Message codes for mHandler. The push event comes from the CometThread; the others come from
     * the main thread and end in a delayed MESSAGE_RESTART_COMET_EVENT.
     */
    protected static final int MESSAGE_HTTP_COMET_PUSH_EVENT = 0;
    protected static final int MESSAGE_RESTART_COMET_EVENT = 1;
    protected static final int MESSAGE_CONNECTIVITY_CHANGED = 7;	
    protected static final int MESSAGE_KEEP_ALIVE_RESTART = 8;	
    protected static final int MESSAGE_PREFERENCE_CHANGED = 9;	
    
	/**
	 * Delay in milliseconds before a restart. Each new trigger cancels the pending restart and
	 * posts it again, so a burst of triggers gives one restart 2000 ms after the last of them.
	 */
	private static final int DELAY_TIME = 2000;

	public static final String PUSH_RESULT = "push_result";

    private BroadcastReceiver mConnectionReceiver; 

    private Context mContext;
    /**
     * Static, so the running thread is shared by every instance of the service. Only
     * startHttpComet and stopHttpComet change it, and both hold the service lock.
     */
    private static CometThread mCometThread = null;
    
    private SharedPreferences mSharedPref = null;
    private boolean mStarted = false;

    /**
     * Read by the CometThread on its own thread, so writes and the thread's reads both hold mLock.
     */
    private static String mUserName = null;
    private static String mUrl = null;
    private static String mPasswd = null;

    private static final String TAG = "PushNotificationService";    
    
    @Override
    public void onCreate() {
        mContext = this;
        SyncPref.init(mContext);

        // Connectivity changes are only forwarded to mHandler here; the availability check and the
        // restart happen in handleMessage.
        mConnectionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mHandler.sendEmptyMessage(MESSAGE_CONNECTIVITY_CHANGED);
                }
            }
        };

        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, filter);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public void startPushNotifier() {
		Log.d(TAG, "Push Notifier starting");
        // onStart calls this on every start request, so the guard makes sure the listener is
        // registered and the first connection attempt is made only once.
        if (!mStarted) {
            // The listener watches this named preferences file; its handler relies on the keys
            // being stored there.
            mSharedPref = getSharedPreferences("com.brivelor.sync.preferences", 0);
            Log.d(TAG, "before registerOnSharedPreferenceChanged");

            mSharedPref.registerOnSharedPreferenceChangeListener(mListener);

            Log.d(TAG, "after registerOnSharedPreferenceChanged");
           
            // Credentials must be loaded before startHttpComet, because canStartHttpComet rejects
            // empty values.
            setPushServerPrefParams();	
            startHttpComet();
        }
        
        mStarted = true;
	}
    
    private SharedPreferences.OnSharedPreferenceChangeListener mListener =
		new SharedPreferences.OnSharedPreferenceChangeListener() {
		   public void onSharedPreferenceChanged(SharedPreferences prefs,
		                                         String key) {
               Log.d(TAG, "onSharePreferenceChanged: key is " + key);
               
               // Auto-update value 1 always runs the connection, 2 runs it only while Wi-Fi is
               // connected or connecting, and 0 stops it; any other value leaves the connection as
               // it is.
               if (key.equals("sync_configuration_auto_update")) {
                   switch (SyncPref.getAutoUpdate()) {
                   case 1:
                       startHttpComet();
                       break;
                   case 2:
                       if (isWifiConnected()) {
                           startHttpComet();
                       } else {
                           stopHttpComet();
                       }
                       break;
                   case 0:
                       stopHttpComet();
                       break;
                   default:
                       /* other cases won't affect push notification service */
                       Log.v(TAG, "Auto update pref changed, but push service has no effects");
                       break;
                   }
               } else if (isPushServicePrefChanged(key)) {
                   setPushServerPrefParams();
                   if (isValidCredentials()) {
                       mHandler.sendEmptyMessage(MESSAGE_CONNECTIVITY_CHANGED);
                   }
               }
		   }
	   };
		   
    @Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
    	startPushNotifier();
    }

    /**
     * True for the keys that feed setPushServerPrefParams: the plain and encrypted password, the
     * push URL and the user id.
     */
    protected boolean isPushServicePrefChanged(String key) {
        if (key.equals("password") || key.equals(SyncPref.PREF_ENCRYPTED_PASSWORD)
            || key.equals("push_url")
            || key.equals("kii_id")) {
            return true;
        }

        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConnectionReceiver);
        if (mSharedPref != null) {
            mSharedPref.unregisterOnSharedPreferenceChangeListener(mListener);
        }
        // Dropping pending messages first keeps a delayed restart from starting a new CometThread
        // after the stop below.
        mHandler.removeCallbacksAndMessages(null);
        stopHttpComet();
    }

    /**
     * Built with the no-argument constructor while the service object is being created, so every
     * message is handled on the looper of that thread, not on the CometThread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Log.d(TAG, "handleMessag: msg is " + msg.what);
            switch(msg.what) {
            case MESSAGE_HTTP_COMET_PUSH_EVENT:
                Log.d(TAG, "Message HttpCometPushEvent coming!");
                logBundle(msg.getData());
                String app = msg.getData().getString(PushMessageParams.APPLICATION);
                // A SYNC event from this same device, matched by comparing deviceUuid with the
                // stored device id, is ignored. Any other SYNC event starts a quick refresh only
                // when KiiClient reports progress 0.
                if(app.compareTo(MsgAppType.SYNC) == 0) {
                	String device = msg.getData().getString(PushMessageParams.DEVICE_UUID);
                    String imei = SyncPref.getUUIDDeviceId();
                    if (device != null && imei != null 
                    	&& device.contentEquals(imei)) {
                        Log.d(TAG, "same device event, ignore it!");
                    } else {
                        if(KiiClient.getInstance(mContext).getProgress() == 0)
                            new Refresh().execute();
                        else
                            Log.d(TAG, "Push Quick Refresh cannot be executed because sync is busy");
                    }
                } else if(app.compareTo(MsgAppType.IDENTITY) == 0) {
                	String msgBody = msg.getData().getString(PushMessageParams.MESSAGE);
                	// The prefixes are tested in order and the first match wins. For a body "POKE
                	// abc", split on spaces gives ["POKE", "abc"], and "abc" is sent as event
                	// 4097; a bare "POKE" is only logged.
                	if(msgBody.startsWith(AppIdentityTag.POKE)) {
                		String[] poke = msgBody.split(" ");
                		if(poke.length > 1) {
                			sendOutStringEvent(4097, poke[1]);                			
                			Log.w(TAG, "Push Notification IDENTITY POKE: " + poke[1]);
                		} else {
                			Log.w(TAG, "Push Notification unknown: " + msgBody);
                		}
                	} else if(msgBody.startsWith(AppIdentityTag.VERIFIED_EMAIL)) {
                		Log.w(TAG, "Unknown Push Notification IDENTITY VERIFIED_EMAIL: " + msgBody);                		
                	} else if(msgBody.startsWith(AppIdentityTag.VERIFIED_PHONE)) {
                		Log.w(TAG, "Unknown Push Notification IDENTITY VERIFIED_PHONE: " + msgBody);                		
                	} else if (msgBody.startsWith(AccountTag.ACCOUNT_VERIFIED)) {
                        Log.d(TAG, "push notification: " + msgBody);
                        // For a body "ACCOUNT_VERIFIED a:b", words[1] is "a:b" and fields[1] is
                        // "b", which is sent as event 4100. A missing second word or a missing
                        // colon sends nothing.
                        String[] words = msgBody.split(" ");
                        if (words.length > 1) {
                            Log.d(TAG, "str1[1] is " + words[1]);
                            String[] fields = words[1].split(":");
                            if (fields.length > 1) {
                                Log.d(TAG, "str2[1] is " + fields[1]);                                
                                sendOutStringEvent(4100,
                                                   fields[1]);
                            }
                        }
                    } else {
                		Log.w(TAG, "Unknown Push Notification IDENTITY Msg Body: " + msgBody);                		
                	}
                } else {
                	Log.w(TAG, "Unknown Push Notification App Tag: " + app);                	
                }

                break;
            case MESSAGE_RESTART_COMET_EVENT:

        		Log.d(TAG, "Triggered by Event");    
                startHttpComet();
                break;
            case MESSAGE_CONNECTIVITY_CHANGED:
                // The connectivity, keep-alive and preference cases all act the same way: they
                // cancel any pending restart and, if a network is up, schedule one after
                // DELAY_TIME. With no network nothing is scheduled, and the next connectivity
                // broadcast tries again.
                mHandler.removeMessages(MESSAGE_RESTART_COMET_EVENT);
                if (isNetworkAvailable(mContext)) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_COMET_EVENT, DELAY_TIME);
                }
                break;
            case MESSAGE_KEEP_ALIVE_RESTART:
                mHandler.removeMessages(MESSAGE_RESTART_COMET_EVENT);
                if (isNetworkAvailable(mContext)) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_COMET_EVENT, DELAY_TIME);
                }
                break;
           case MESSAGE_PREFERENCE_CHANGED:
                mHandler.removeMessages(MESSAGE_RESTART_COMET_EVENT);
                if (isNetworkAvailable(mContext)) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_COMET_EVENT, DELAY_TIME);
                }
                break;
           default:
                  break;
			}
		}
	};
    
    /**
     * Runs the quick refresh off the main thread. Progress is checked again here because a sync
     * may have started between the check in handleMessage and the moment this task runs.
     */
    private class Refresh extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			if(KiiClient.getInstance(mContext).getProgress()==0) {
                    // A non-zero return is only logged as an error code, and exceptions are
                    // printed. Nothing is retried or reported to the handler.
                    int ret = KiiClient.getInstance(mContext).refreshQuick();
                    if(ret != 0) {
                    	Log.d(TAG, "Push Quick Refresh Error:" + ret);
                    } else {
                    	Log.d(TAG, "Push Quick Refresh Ok");
                    } 
                }  
                else {
                	Log.d(TAG, "Push Quick Refresh cannot be executed because sync is busy");
                }
           }catch(Exception e) {
                e.printStackTrace();
           }
    		return null;
    	}
    }
    
    /**
     * Posts the value as the message object with eventCode as its what. When KiiClient has no
     * callback handler set, the event is dropped.
     */
    private void sendOutStringEvent(int eventCode, String value) {
        if (KiiClient.mCallbackHandler != null) {
            Message msg = Message.obtain(KiiClient.mCallbackHandler, eventCode,
                    value);
            KiiClient.mCallbackHandler.sendMessage(msg);
        }
    }

    /**
     * False when there is no active network, and otherwise the availability flag of the active
     * network.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean is_available = false;
        if (connectivity.getActiveNetworkInfo() != null) {
            is_available = connectivity.getActiveNetworkInfo().isAvailable();
        }
        return is_available;
    }

    /**
     * Logs each entry through getString, so the log shows entries that are not strings as null.
     */
    static void logBundle(Bundle data) {
    	Log.d(TAG, "entering logBundle");
    	for (String key : data.keySet()) {
    		Log.d(TAG, key + ":" + data.getString(key));
    	}
    	Log.d(TAG, "leaving logBundle");
    }
    
    /**
     * Synchronized with stopHttpComet so that the main thread and the preference listener cannot
     * create two threads at once. Invalid settings or credentials stop any running thread instead
     * of leaving it open.
     */
    private synchronized void startHttpComet() {
        if (!canStartHttpComet()) {
        	Log.d(TAG, "Start http comet- push params is not startable");
            stopHttpComet();
            return;
        }

        Log.d(TAG, "comet starting");
        // A thread that is still alive with the same URL is left running. It keeps the
        // credentials it was built with until it ends.
        if (mCometThread != null && mCometThread.isAlive()
                && !mCometThread._url.toString().equals(mUrl + "/" + mUserName + "/receive")) {
            stopHttpComet();
        }
        // After stopHttpComet the field is null, so a new thread is started at once even if the
        // old one is still finishing its current request.
        if (mCometThread == null || !mCometThread.isAlive()) {
        	Log.d(TAG, "comet instance creating");
            try {
                URL url = new URL(mUrl + "/"
                                  + mUserName
                                  + "/receive");

                mCometThread = new CometThread(mContext, mHandler, url);
                mCometThread.setPriority(Thread.MIN_PRIORITY);
                mCometThread.start();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Cannot start CometThread.", e);
            }
        }

    }       

    private synchronized void stopHttpComet() {
        // Both the stop flag and the interrupt are needed. The flag ends the read and reconnect
        // loops at their next check, and the interrupt cuts short a sleep in delayReconnect.
        if (mCometThread != null && mCometThread.isAlive()) {
        	Log.v(TAG,  "going to stop comet thread");
            mCometThread.setStop(true);
            mCometThread.interrupt();
        	Log.v(TAG,  "after interrupt");            
        }
        
        // The field is cleared even when the thread has already ended on its own, so the next
        // start always builds a fresh thread.
        mCometThread = null;
    }
	       
    private boolean isWifiConnected() {
        ConnectivityManager conMan = (ConnectivityManager )
        getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo == null) {
            return false;
        }
        NetworkInfo.State wifi = wifiInfo.getState();
        // CONNECTING also counts, so auto-update mode 2 may start or keep the connection before
        // Wi-Fi is fully up.
        if(wifi == NetworkInfo.State.CONNECTED || 
           wifi == NetworkInfo.State.CONNECTING) {
            return true;
        }
        
        return false;
    }

    /**
     * Uses the same mapping of auto-update values as the preference listener: 1 always, 2 only on
     * Wi-Fi, and 0 or anything else never.
     */
    private boolean isSettingsStartable() {
    	boolean canStart = false;
    	switch (SyncPref.getAutoUpdate()) {
    	case 1:
    		canStart = true;
    		break;
    	case 2:
    		if (isWifiConnected()) {
                canStart = true;
            }
    		break;
    	default:
    		canStart = false;
    		break;
    	}
    	
    	return canStart;
    }
    
    private boolean canStartHttpComet() {
        return isSettingsStartable() && isValidCredentials();
    }

    private boolean isValidCredentials() {
        // All three values must be non-empty; TextUtils.isEmpty treats null and "" alike.
        if (!TextUtils.isEmpty(mUrl)
            && !TextUtils.isEmpty(mUserName)
            && !TextUtils.isEmpty(mPasswd)) {
            return true;
        }

        return false;
    }

    
    public class PushNotifierBinder extends Binder {
        /**
         * Gives a caller holding this binder direct access to the running service instance.
         */
        public PushNotificationService getService() {
            return PushNotificationService.this;
        }
    }

    private void setPushServerPrefParams() {
        // The three fields are written together under mLock so the CometThread, which reads them
        // under the same lock, never sees a mix of old and new values.
        synchronized (mLock) {
            mUserName = SyncPref.getKiiId();
            mPasswd = SyncPref.getPassword();
            mUrl = SyncPref.getPushUrl();
        }
    }

	static InputStream mContent = null;
	static HttpURLConnection mConn = null;
	static long lastKeepAliveTime = 0;
	/**
	 * Lock shared by the service and CometThread for the static user name, password and URL.
	 */
	private static final Object mLock = new Object();
    static class CometThread extends Thread {
				
		/**
		 * Connect timeout of 5 minutes and read timeout of 3 minutes, both in milliseconds. If the
		 * server sends nothing for 3 minutes, keep-alives included, the read fails.
		 */
		private static int TIMEOUT_CONNECTION = 300000;//5 minute
		private static int TIMEOUT_READ = 3*60*1000;//3 minute
		private static int MIN_DELAY_TIME = 30000; //30 seconds
		private static int MAX_DELAY_TIME = 60*60*1000; //one hour
		/**
		 * Static, so the back-off carries over to the next CometThread. A successful request
		 * resets it to 30 s.
		 */
		private static long delayTime = MIN_DELAY_TIME; //reconnect delay after socket exception, max time is one hour.
		private URL _url = null;
		private Handler _handler = null;
		/**
		 * Written by the main thread through setStop and read in both loops of run, so it is
		 * atomic.
		 */
		private AtomicBoolean _stop = new AtomicBoolean(false);//make atomic variable
		private Context _context = null;

        public CometThread(Context context, Handler handler, URL url) {
            super("CometThread");
            _context = context;
            _url = url;
            _handler = handler;
        }

		@Override
		public void run() {
		    // Each pass of the outer loop is one HTTP request. A request ends when its stream ends
		    // or fails, or after a back-off following an error, and the loop then makes a new
		    // request while the network is up and no stop was asked for.
		    while (isNetworkAvailable(_context) && !_stop.get()) {
                InputStream in = null;
                DefaultHttpClient client = null;
		        try {
                    Log.d(TAG, "open connection... url is " + _url.toString());
                    synchronized(mLock) {
                        // Empty credentials end the thread; a later preference change or
                        // connectivity change starts a new one.
                        if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mPasswd)) {
                            Log.d(TAG, "User credentials is empty");
                            break;
                        }
                        
                        client = getHttpClient();
                    }
                    HttpGet get = new HttpGet(_url.toURI());
                    HttpProtocolParams.setUserAgent(get.getParams(),
                            HttpClientUtils.getUserAgent());

                    HttpResponse response  = client.execute(get);
                    // The request reached the server, so the next failure starts its back-off
                    // again from the minimum.
                    delayTime = MIN_DELAY_TIME;

                    Log.d(TAG, "Status : " + response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        // A status other than 200 ends the thread without retrying. The finally
                        // block still shuts down the client.
                        return;
                    }

                    in = new BufferedInputStream(response.getEntity().getContent());
                    Log.d(TAG, "Start to read message...");                    
                    Scanner input = null;
                    input = new Scanner(in);
                    // Messages on the stream are separated by a blank line (CRLF CRLF). Scanner
                    // hides read errors and simply reports no further tokens, so a read timeout
                    // ends this inner loop and the outer loop opens a new request at once.
                    input.useDelimiter("\\r\\n\\r\\n");
                    while (input.hasNext() && !_stop.get()) {
                        String jsonString = input.next();
                        Log.d(TAG, "Get push msg: " + jsonString);    	
                        
                        if (isKeepAlive(jsonString)) {
                        	Log.d(TAG, "Get keepAlive msg at " + System.currentTimeMillis());                
                    	} else {
                    	    try {
                    	        Bundle data = getMessageBundle(jsonString);
                    	        if (data != null) {
                    	            // Only a Bundle that parsed goes to the main thread; a chunk
                    	            // that is not valid JSON is logged and skipped, and the stream
                    	            // keeps being read.
                    	            sendPushEvent(_handler, data);
                    	        }
                    	    } catch (JSONException jse) {
                    	        Log.w(TAG, "CometThread JSONException", jse);
                    	    }
                    	}
                    	
                    }

        		}catch (URISyntaxException urise) {
                    Log.d(TAG, "URISyntaxException", urise);
                    break;
                }
		        catch (ClientProtocolException cpe) {
                    Log.d(TAG, "ClientProtocolException", cpe);

                    // Protocol, connect-timeout and other I/O failures all wait before the next
                    // attempt, while a bad URI ends the thread because a retry would fail the same
                    // way.
                    delayReconnect();
                }
		        catch (ConnectTimeoutException cte) {
                    Log.d(TAG, "ConnectTimeoutException", cte);

                    delayReconnect();
		        }
                catch (IOException ioe) {
                    Log.d(TAG, "CometThread IOException", ioe);

                    delayReconnect();
                } finally {
                    if (client != null) {
                        // Shutting down the connection manager releases the socket and stream of
                        // this pass, so each pass starts with a new client.
                        client.getConnectionManager().shutdown();
                    }
                }
            }

            _stop.set(true);
        }

        public void setStop(boolean stop) {
            _stop.set(stop);
        }

        private void delayReconnect() {
            // Doubles the delay until it reaches one hour. From 30 s the waits are 60 s, 120 s,
            // 240 s, 480 s, 960 s, 1920 s and then 3840 s, because 1920 s is still below the cap;
            // the calls after that set 3600 s.
            delayTime = delayTime<MAX_DELAY_TIME ? delayTime*2 : MAX_DELAY_TIME;
            Log.d(TAG, " DelayTime : " + delayTime);        
            try {
                Thread.sleep(delayTime);
            } catch (InterruptedException e1) {
                // An interrupt from stopHttpComet lands here. The run loop then sees the stop flag
                // and ends.
                Log.w("TAG", "Interrupted while delay reconnect");
            }
        }

		private boolean isKeepAlive(String msg) {
			// An empty chunk, such as a bare blank line, is treated as a keep-alive, as is any
			// chunk containing "keepAlive".
			return TextUtils.isEmpty(msg) ? true : msg.contains(PushMessageParams.KEEP_ALIVE);
		}
		
		/**
		 * Forces HTTP/1.0 and attaches the current static user name and password, scoped to the
		 * host and port of the URL. When the URL has no explicit port, getPort returns -1, which
		 * AuthScope takes as any port. The caller holds mLock.
		 */
		private DefaultHttpClient getHttpClient() throws URISyntaxException  {
		    DefaultHttpClient client = new DefaultHttpClient();
		    client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
		            HttpVersion.HTTP_1_0);

		    URI uri = _url.toURI();
		    client.getCredentialsProvider().setCredentials(
		            new AuthScope(uri.getHost(), uri.getPort()),
		            new UsernamePasswordCredentials(mUserName,
		                    mPasswd));
		    client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_READ);
		    client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_CONNECTION);
		    
		    return client;
		}
	}
	
    // tag for json message.
    public static final class PushMessageParams {
        /**
         * JSON field names in each pushed message, also used as keys of the Bundle passed to
         * mHandler.
         */
        public static final String KEEP_ALIVE = "keepAlive";
        public static final String MESSAGE = "message";
        public static final String APPLICATION = "application";
        public static final String WHEN = "when";
        public static final String DEVICE_UUID = "deviceUuid";
    }

    public static final class MsgAppType {
    	/**
    	 * Values of the application field that handleMessage acts on; any other value is only
    	 * logged.
    	 */
    	public static final String SYNC = "SYNC";
    	public static final String IDENTITY = "IDENTITY";
    }
    
    public static final class AppIdentityTag {
    	/**
    	 * Prefixes of the message body for IDENTITY events, matched with startsWith.
    	 */
    	public static final String POKE = "POKE";
    	public static final String VERIFIED_EMAIL = "VERIFIED EMAIL:";
    	public static final String VERIFIED_PHONE = "VERIFIED PHONE:";
    }
    
    public static final class AccountTag {
        /**
         * Only ACCOUNT_VERIFIED is handled by handleMessage; its body carries a second word of the
         * form name:value.
         */
        public static final String ACCOUNT_VERIFIED = "ACCOUNT_VERIFIED";
        public static final String ACCOUNT_UPDATED = "ACCOUNT_UPDATED";
        public static final String ACCOUNT_REMOVED = "ACCOUNT_REMOVED";
    }
    
    /**
     * application, message and when are required: getString throws JSONException when one is
     * missing, and run catches that and skips the chunk. deviceUuid is optional and is stored as
     * null when absent, which handleMessage treats as coming from another device.
     */
    static Bundle getMessageBundle(String data) throws JSONException {
        if (data == null) {
            return null;
        }
        
        Log.d(TAG, "getMessageBundle, data is " + data);

        JSONObject json = new JSONObject(data);
        String application = json.getString(PushMessageParams.APPLICATION);
        String msg = json.getString(PushMessageParams.MESSAGE);
        String when = json.getString(PushMessageParams.WHEN);

        String device = null;
        if (json.has(PushMessageParams.DEVICE_UUID)) {
            device = json.getString(PushMessageParams.DEVICE_UUID);
        }

        if (application == null || msg == null || when == null) {
            return null;
        }

        Bundle b = new Bundle();
        b.putString(PushMessageParams.APPLICATION, application);
        b.putString(PushMessageParams.MESSAGE, msg);
        b.putString(PushMessageParams.WHEN, when);
        b.putString(PushMessageParams.DEVICE_UUID, device);
      
        return b;
    }

    /**
     * Moves the parsed message from the CometThread to the handler's thread as a
     * MESSAGE_HTTP_COMET_PUSH_EVENT, with the Bundle as its data.
     */
    private static void sendPushEvent(Handler handler, Bundle bundle) {
        Message message = handler.obtainMessage(MESSAGE_HTTP_COMET_PUSH_EVENT);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
