/*
 * Connects the app to a remote sync service and runs sync sessions against the file table. The
 * constructor binds a session-manager service and a change-logger service, then blocks on mLock
 * until the change logger connects; the static helpers forward to that change logger.
 * onPerformSync claims sync_in_progress, starts a session with mSyncListener as the callback, and
 * waits on mLock while callbacks such as handleOnEndSession and handleOnPauseSession rewrite the
 * shared static msg. For two-way modes it hands pending records to the service one batch at a time
 * between session starts. At the end it tallies counters, releases the flag and returns a copy of
 * msg; construct an instance before using the static helpers, and call disconnect last.
 */
package com.brivelor.sync;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.brivelor.sync.push.PushNotificationService;
import com.brivelor.sync.utils.HttpClientUtils;
import com.teltaria.android.pfscsdk.IChangeLogger;
import com.teltaria.android.pfscsdk.ISessionManager;
import com.teltaria.android.pfscsdk.data.EndSessionParam;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the listener's handler, so the handleOn* methods run when the service reports on a
 * session that onPerformSync started.
 */
public class SyncManager implements SyncListener.ISyncHandler{	

	public static final String TAG = "SyncManager";
	/**
	 * Static, so every instance shares it: each constructor overwrites it and disconnect clears
	 * it. After disconnect, no method that touches the content resolver may be called.
	 */
	private static Context mContext;	
	/**
	 * Number of consecutive -1002 timeout results that onPerformSync turns into another session
	 * start before it gives up.
	 */
	public int SYNC_TIMEOUT_RETRY_MAX = 5;
	/**
	 * Cap on startSyncWithCallback calls in one onPerformSync, the first call included.
	 */
	public int SYNC_BATCH_COUNT_MAX = 50;
	/**
	 * Number of pending records prepareForNextBatch hands to the change logger before each
	 * restart.
	 */
	public int SYNC_BATCH_COUNT_PER_SYNC_SESSION = 1;
    /**
     * Milliseconds a preempting request waits for the running session to release sync_in_progress.
     */
    public long WAIT_THREAD_TIMEOUT = 5000L;
	/**
	 * Used for two handshakes: init waits on it until the change logger connects, and
	 * onPerformSync waits on it for session callbacks.
	 */
	public static Object mLock= new Object();
	private static IChangeLogger changeLogger = null;
	private static ISessionManager sessionManager = null;
	private static SyncListener mSyncListener = null;
	/**
	 * Set to true before any bind and cleared under mLock by the change-logger connection, so a
	 * connection that arrives before init reaches its wait is not missed.
	 */
	private static AtomicBoolean waitPFSInit = new AtomicBoolean(false);
	
	public static boolean enableTrafficLog = false;

	/**
	 * Key in the caller's extras; when true, a new request may force-stop a session that is
	 * already running.
	 */
	static final String KEY_INTERRUPT = "Interrupt";
	
	/**
	 * Modes are compared by their string value, so constants that hold the same string select
	 * identical behaviour in every comparison here.
	 */
	public static final String SYNCMODE_WIPEOUT = "syncmode_generic_twoway_sync";
	public static final String SYNCMODE_REFRESH = "syncmode_generic_twoway_sync";
	public static final String SYNCMODE_REFRESH_SHARE = "syncmode_generic_twoway_rechdr"; 

	public static final String SYNCMODE_UPLOAD = "syncmode_generic_twoway_sync";
	public static final String SYNCMODE_UPDATE = "syncmode_generic_twoway_rechdr";
	public static final String SYNCMODE_DELETE = "syncmode_generic_twoway_rechdr";
	public static final String SYNCMODE_GENERIC_PRIORITY_UPLOAD = "syncmode_generic_put";
	public static final String SYNCMODE_GENERIC_GET = "syncmode_generic_get";
	public static final String SYNCMODE_GENERIC_GET_HEADER = "syncmode_generic_get_header";
	/**
	 * One result object shared by the calling thread and the callback threads; the normal path
	 * returns a copy, while the early not-logged-in and not-set-up returns hand back this live
	 * object.
	 */
	private static SyncMsg msg = new SyncMsg();
	/**
	 * Set when a record is rejected for reason 5, and read and reset by handleOnEndSession when it
	 * maps end reason 4.
	 */
	private static boolean quotaExceeded = false;
	/**
	 * Remembered so that handleOnEndSession can tell which mode the ending session ran in.
	 */
	private static String currentSyncMode = null;
	/**
	 * Serves both as the busy flag and as a monitor: getAndSet(true) claims a session, and the end
	 * of onPerformSync clears it and calls notifyAll under this monitor.
	 */
	public AtomicBoolean sync_in_progress = new AtomicBoolean(false);
	/**
	 * Assigned in onPerformSync; updateSyncFinishStatus and handleOnRejectedRecord use it, so they
	 * depend on a session having been started through this instance.
	 */
	KiiClient client = null;
	/**
	 * Returns the live shared object, which later callbacks keep changing, not a snapshot.
	 */
	public SyncMsg getSyncMessage() {
		return msg;
	}
	
	/**
	 * Throws until the change-logger connection has delivered its binder.
	 */
	public static IChangeLogger getChangeLogger() {
		if (changeLogger == null) {
			throw new RuntimeException("Sync is not initialized");
		}
		return changeLogger;	
	}

    /**
     * Builds the content URI for the local id and asks the change logger for the matching server
     * record URI, then keeps the text after the last slash. For example, "a/b/xyz" gives "xyz",
     * and a value with no slash is returned whole because lastIndexOf gives -1. Returns null when
     * no result comes back or the remote call fails.
     */
    public static String getGuid(long luid) {
        if (changeLogger == null) {
            throw new RuntimeException("Sync is not initialized");
        }
        try {
            String[] guids = changeLogger.getServerRecordUris(new Uri[] {
                    ContentUris
                            .withAppendedId(DatabaseHelper.FileColumns.FILE_CONTENT_URI, luid)
            });
            if (guids != null && guids.length > 0) {
                return guids[0] == null ? null : guids[0]
                        .substring(guids[0].lastIndexOf("/") + 1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    //transaction handling
    public static void beginTransaction() {
    	if (changeLogger == null) {
    		throw new RuntimeException("Need to initialize KiiClient before call this method.");
    	}
    	// A RemoteException is only printed, so the caller cannot tell that the transaction did
    	// not begin.
    	try {
    		changeLogger.beginTransaction();
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public static void endTransaction(boolean commit) {
    	if (changeLogger == null) {
    		throw new RuntimeException("Need to initialize KiiClient before call this method.");
    	}
    	// As with beginTransaction, a failed remote call is swallowed and the caller is not told
    	// whether the commit or rollback happened.
    	try {
    		changeLogger.endTransaction(commit);
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}

    }
    
    /**
     * Returns null for a file that has no GUID, such as one not yet known to the server; otherwise
     * it returns the download URL built from that GUID.
     */
    public String getHttpBodyFetcherUrl(int fileID) {
        String guid = DownloadHelper.getFileGUID(mContext, fileID);
        if (guid == null) {
            Log.e(TAG, "getHttpBodyFetcherUrl: guid is null for id - " + fileID);
            return null;
        }

        return SyncPref.getDownloadHttpGetUrl(guid);
    }
    
	/**
	 * Blocks in init until the change logger connects. Android delivers ServiceConnection
	 * callbacks on the main thread, so this must be called from another thread.
	 */
	public SyncManager(Context ctx) throws InterruptedException, InstantiationException{ 
		mContext = ctx;
		init();
	}

    /**
     * Both unbinds assume that init completed its binds. The context and listener are then
     * cleared, so this instance cannot start further sessions.
     */
    public void disconnect(){
        mContext.unbindService(changeLoggerConn);
        mContext.unbindService(sessionManagerConn);		
        
        mContext = null;
        mSyncListener = null;
    	
    }
	
  private void init() throws InterruptedException, InstantiationException{	
	  	// Set before binding, so that a connection arriving during the binds clears it and the
	  	// check at the end skips the wait.
	  	waitPFSInit.set(true);
	  	String appId;
        Intent intent = new Intent();
        intent.setClassName(mContext, "com.teltaria.android.pfscsdk.PFSyncService");
        intent.setAction("com.teltaria.android.pfscsdk.ISessionManager");
        String deviceId = SyncPref.getUUIDDeviceId();
        // On first run a random id is generated and stored, so every later bind sends the same
        // device id.
        if (TextUtils.isEmpty(deviceId)) {
        	deviceId = getUuid();
        	SyncPref.setUUIDDeviceId(deviceId);
        }
        intent.putExtra("deviceId", deviceId);
        appId = SyncPref.getAppName();

        if (appId != null) {
            Log.v(TAG, "App Id is :" + appId);       
            intent.putExtra("appId", appId);
            SyncPref.setAppName(appId);
        } else {
            throw new RuntimeException("Add appId with authority in manifest file.");
        }
            
        // The first bind uses the session-manager action; a failure aborts construction before
        // anything else is bound.
        if (!mContext.bindService(intent, sessionManagerConn, Context.BIND_AUTO_CREATE)) {
        	throw new InstantiationException("Failed to bind SESSION_MANAGER");
        } else {
            Log.d(TAG, "bind sessionManagerConn: successfully");
        }
        
        // The same intent, with the same class and extras, is reused and only the action changes,
        // so the service can tell which interface is requested.
        intent.setAction("com.teltaria.android.pfscsdk.IChangeLogger");
        if (!mContext.bindService(intent, changeLoggerConn, Context.BIND_AUTO_CREATE)) {
        	// Undoes the first bind, so a failed construction leaves no binding behind.
        	mContext.unbindService(sessionManagerConn);
        	throw new InstantiationException("Failed to bind CHANGE_LOGGER");
        } else {
            Log.d(TAG, "bind changeLoggerConn: successfully");
        }
        
        // The listener routes service callbacks back to the handleOn* methods of this instance.
        mSyncListener = new SyncListener(this, null);
        // setClass replaces the target component but keeps the action and the extras set above.
        intent.setClass(mContext, PushNotificationService.class);
        ComponentName ret = mContext.startService(intent);
        Log.d(TAG, "ret is " + (ret != null ? ret.toString() : "null"));
  
        // The flag is checked under the lock, so a connection that already cleared it skips the
        // wait. The wait has no timeout, and only the change-logger connection clears the flag.
        synchronized (mLock) {
        	if (waitPFSInit.get()) {
        		mLock.wait();
        	}
        }
	}
  
	/**
	 * Only the change-logger connection releases init, so init can return before sessionManager is
	 * set; until then onPerformSync reports -1004.
	 */
	private static ServiceConnection sessionManagerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "sessionManagerConn.onServiceConnected");
			sessionManager  = ISessionManager.Stub.asInterface(service);
			if (sessionManager == null) {
                Log.e(TAG, "sessionManagerConn.onServiceConnected has failed to connect.");
			} else {
                Log.d(TAG, "sessionManagerConn.onServiceConnected completed");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A lost connection clears the proxy, and later session requests then take the -1004
			// path.
			sessionManager = null;
            Log.d(TAG, "sessionManagerConn.onServiceDisconnected disconnected");
		}
		
	};
	
	private static ServiceConnection changeLoggerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A null proxy leaves waitPFSInit set, so init keeps waiting.
			changeLogger  = IChangeLogger.Stub.asInterface(service);
			if (changeLogger == null) {
                Log.e(TAG, "changeLoggerConn.changeLoggerConn has failed to connect.");
			} else {
                Log.d(TAG, "changeLoggerConn.changeLoggerConn.onServiceConnected waiting....");
                // Clearing the flag and notifying under the same lock that init checks prevents a
                // lost wake-up.
                synchronized (mLock) {
                	waitPFSInit.set(false);
                    mLock.notifyAll();
                }                
                Log.d(TAG, "changeLoggerConn.changeLoggerConn.onServiceConnected completed");
			}
            
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Afterwards, the static helpers that check for null throw "not initialized".
			changeLogger = null;
            Log.d(TAG, "changeLoggerConn.onServiceDisconnected disconnected");
		}
		
	};
	
	/**
	 * Logs the count and then each element with its index; a null array is skipped silently.
	 */
	private static void logStringArray(String header, String[] records) {
		if (records != null) {
	        Log.d(TAG, header + "/" + records.length);
	        for (int ct=0; ct<records.length; ct++) {
	        	Log.d(TAG, "   " + ct + ":" + records[ct]);
	        }
		}
	}
	
	/**
	 * Collects request headers into a nested bundle stored under HTTP_HEADERS. The trigger header
	 * is "Share" for priority uploads and "Backup" otherwise. Each preference value that is null
	 * or empty is left out rather than sent blank.
	 */
	private void addHTTPHeaderToSyncExtras(Bundle syncExtra, boolean isShare) {
		Bundle header = new Bundle();	
		
		if (isShare)
			header.putString("X-Kii-Sync-Trigger", "Share");
		else
			header.putString("X-Kii-Sync-Trigger", "Backup");
		
		header.putString("User-Agent", HttpClientUtils.getUserAgent());	
		
		String appId, appKey, accType, accName;
		appId = SyncPref.getAppId();
		appKey = SyncPref.getAppKey();
		accType = SyncPref.getAccountType(); 
		accName = SyncPref.getAccountName();

		if (!TextUtils.isEmpty(appId)) {
			header.putString("X-Kii-AppID", appId);
		}
		if (!TextUtils.isEmpty(appKey)) {
			header.putString("X-Kii-AppKey", appKey);
		}		
		if (!TextUtils.isEmpty(accType)) {
			header.putString("X-Kii-AccountType", accType);
		}		
		if (!TextUtils.isEmpty(accName)) {
			header.putString("X-Kii-Address", accName);
		}		

		syncExtra.putParcelable("HTTP_HEADERS", header);				
		
	}
	
	/**
	 * Base extras for every session: server URL, credentials and the header bundle. onPerformSync
	 * and refreshHeader then add or override keys on top of these.
	 */
	private Bundle getSyncExtras(boolean isShare) {
	    Bundle b = new Bundle();
		b.putString("url", SyncPref.getSyncUrl());
		b.putString("authUsername", SyncPref.getKiiId());
		b.putString("authPassword", SyncPref.getPassword());
		addHTTPHeaderToSyncExtras(b, isShare);
		
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "getSyncExtras:");
			for (String key : b.keySet()) {
				// never write the password to the log
				Log.d(TAG, "key: " + key + ", value: "
						+ ("authPassword".equals(key) ? "***" : b.getString(key)));
			}
		}

		return b;
	}
	
	/**
	 * Force stop sync session is in progress.
	 * @return Result code of the stop sync request, or 0 if no sync is in progress
	 */
	public int suspend() {
		// Returns 0 without contacting the service when no session is running.
		int res = 0;	
		if(sync_in_progress.get()) {
			try {
				// Setting 7 first makes the onPerformSync loop treat the session as stopping, and
				// makes prepareForNextBatch return -19 before preparing any further record.
				msg.sync_result = 7;
				msg.sync_resultMsg = "Interrupted by System";
				Bundle bundle = new Bundle();
				bundle.putBoolean("force", true);
				res = sessionManager.stopSync(DatabaseHelper.FileColumns.FILE_CONTENT_URI, bundle);
			} catch (RemoteException e) {
				Log.e(TAG, "suspend: Failed to force stop PFS:" + e.getMessage());
				// A failed remote stop is reported as -1003.
				res = -1003;
			}
		}
	    return res;
	}
	
	/**
	 * Get sync progress 
	 * @return Progress value of the sync session
	 */
	public int getProgress() {		
	    // Stays 0 when no session runs or when the remote query fails, so 0 alone does not show
	    // which case occurred.
	    int ret = 0;
	    if (sync_in_progress.get()) {
			try {
			    ret = sessionManager
					    .getSyncSessionStatus(DatabaseHelper.FileColumns.FILE_CONTENT_URI);
			} catch (RemoteException e) {
				Log.e(TAG, "getProgress: failed to get progress:" + e.getMessage());
			}
	    }
	    return ret;
	}

	/**
	 * Starts a sync session with PfScSdk.
	 * @return SyncMsg result of sync request
	 */
	public SyncMsg onPerformSync(String syncMode, Bundle data) {
		  // Returns either a fresh SyncMsg for a rejected request or, at the end, a copy of the
		  // shared msg; it blocks the calling thread for the whole session, including any batch
		  // restarts.
		  Log.d(TAG, "onPerformSync, enter!");
		  boolean interrupt = false;
		  if (data != null && data.containsKey(KEY_INTERRUPT)) {
			  interrupt = data.getBoolean(KEY_INTERRUPT);
			  // The key is removed so that it is not forwarded to the service when data is merged
			  // into the sync extras.
			  data.remove(KEY_INTERRUPT);
		  }
		  // These early returns happen before sync_in_progress is claimed, so they leave it
		  // untouched.
		  if (!SyncPref.isLoggedIn()) {
			  msg.sync_result = -1;
			  return msg;
		  }
		  if (sessionManager == null) {
			  Log.e(TAG, "Sessionmanager not init yet");
			  msg.sync_result = -1004;	
			  msg.sync_resultMsg = "Not yet setup";
			  return msg;
		  }
		  client = KiiClient.getInstance(mContext);
		  SyncMsg msgLocal;
		  Uri syncUri = DatabaseHelper.FileColumns.FILE_CONTENT_URI;
          // getAndSet claims the session atomically; a true result means another call already
          // holds it.
          if (sync_in_progress.getAndSet(true)) {
				// Only a priority upload, a share refresh or an explicit interrupt may preempt a
				// running session; any other request is told the session is busy.
				if(syncMode.compareTo(SYNCMODE_GENERIC_PRIORITY_UPLOAD) == 0 || 
						syncMode.compareTo(SYNCMODE_REFRESH_SHARE)== 0 || interrupt){
					try {
						// Holding this monitor lets the wait below release it, and the running
						// session takes the same monitor when it clears the flag and calls
						// notifyAll.
						synchronized (sync_in_progress) {
						msg.sync_result = 7;
						msg.sync_resultMsg="Interrupted by System";
						Bundle bundle = new Bundle();
						bundle.putBoolean("force", true);
						int res = sessionManager.stopSync(syncUri, bundle);
						// Stop results 0 and 5 are accepted; any other result gives -1010 at once,
						// without waiting.
						if(res != 0 && res != 5) {
							Log.e(TAG, "Fail to stopSync, error code:" + res);
							msgLocal = new SyncMsg();
							msgLocal.sync_result = -1010;
							msgLocal.sync_resultMsg = "Existing Sync Session in pogress";
							return msgLocal;
						}
						// The value was just set to 7, so this normally holds, although a callback
						// on another thread may overwrite msg in between.
						if ( msg.sync_result == 1 ||
								msg.sync_result == 7) {
							 try {
			                        Log.d(TAG, "wait until sync end!");
			                        // Waits at most WAIT_THREAD_TIMEOUT (5000 ms). After waking,
			                        // getAndSet(true) both tests and claims: a false result means
			                        // the old session finished and this call now owns the flag; a
			                        // true result means it is still running, and the request
			                        // returns 5.
			                        sync_in_progress.wait(WAIT_THREAD_TIMEOUT); 
			                        boolean isSyncInProgress = sync_in_progress.getAndSet(true);
			                        if (isSyncInProgress) {
			                            Log.d(TAG, "TIMEOUT while trying to stop existing sync.");
			                            msgLocal = new SyncMsg();
			                            msgLocal.sync_result = 5;
			                            msgLocal.sync_resultMsg = "Existing Sync Session in pogress";
			                            return msgLocal;
			                        } 
							 }catch (InterruptedException e) {
								 msgLocal = new SyncMsg();
								 msgLocal.sync_result = -19;
								 msgLocal.sync_resultMsg = "Interrupted by System";					 
								 return msgLocal;
							 }
						}					
						}
					} catch (RemoteException e) {
						Log.e(TAG, "Failed to force stop PFS:" + e.getMessage());
						msgLocal = new SyncMsg();
						msgLocal.sync_result=-1003;
						msgLocal.sync_resultMsg="Interrupted by System";
						return msgLocal;
					}	 
				  } else {
						  // A request that may not preempt leaves the running session alone and
						  // reports busy with 5.
						  Log.e(TAG, "Session is busy");
						  msgLocal = new SyncMsg();
						  msgLocal.sync_result = 5;
						  msgLocal.sync_resultMsg = "Existing Sync Session in pogress";
						  return msgLocal;
				 	}
			  }
		  // syncStop false means a callback is still awaited. syncCount counts starts against
		  // SYNC_BATCH_COUNT_MAX, and syncRetryCount counts consecutive timeouts.
		  boolean syncStop = true;
		  int r = 1;
		  int syncCount = 0;
		  int syncRetryCount = 0;
		  currentSyncMode = syncMode;
          Bundle syncExtras;
		  // Priority uploads send the "Share" trigger header, and every other mode sends "Backup".
		  if(SYNCMODE_GENERIC_PRIORITY_UPLOAD.compareTo(syncMode)==0)
				syncExtras = getSyncExtras(true);
		  else
				syncExtras = getSyncExtras(false);

	      if (data != null) {
	    	  // putAll lets the caller's keys replace defaults of the same name.
	    	  syncExtras.putAll(data);
	      } else {
	    	  msg.sync_result = -1011;
	    	  msg.sync_resultMsg = "Sync is called without extra parameter";
	      }
	      try {
	          try {
	              syncCount++;
	         	  // Observers hear about the start before the service is called, so they see it
	         	  // even when the start fails.
	         	  client.getSyncObserver().notifySyncStart(syncMode);

	        	  // Return codes are mapped as follows: 0 means accepted, so the call waits for a
	        	  // callback with msg at 1; 6 becomes 5; 8 becomes 6; any other code becomes -2000
	        	  // + r, so r = 3 gives -1997.
	        	  r = sessionManager.startSyncWithCallback(syncMode, syncExtras, mSyncListener);
	        	  Log.d(TAG, "startSyncWithCallback "+ syncMode +" return: " + r);
	        	  if (r == 0) {
	        		  //wait for PFS/user
	        		  msg.sync_result = 1;
	        		  msg.sync_resultMsg = "Waiting for PFS";
	        		  syncStop = false;
	        	  } else if (r == 6) {
	        		  msg.sync_result = 5;
	        	  } else if (r == 8) {
	        		  msg.sync_result = 6;
	        	  } else {
	        		  msg.sync_result = -2000 + r;
	        	  }
	          } catch (RemoteException ex) {
	        	  Log.e(TAG,"sessionManager.startSync RemoteException:" + ex.getMessage());
				  SyncMsg.numIoExceptions++;
				  msg.sync_result = -1003;
				  msg.sync_resultMsg = ex.getMessage();
	          }
	
	          //need to wait for PFS callback to be handled or timeout
	          while (!syncStop) {
	              try {
	                  synchronized (mLock) {
	                	  // It waits only while the result is still 1 or 7, so a result that
	                	  // changed before this thread took the lock is handled without waiting.
	                	  if (msg.sync_result == 1 ||
	                		  msg.sync_result == 7) {
		                      Log.d(TAG, "wait until sync end!");
		                      mLock.wait();
	                	  }
	                      syncStop = true;
	                  }
	              } catch (InterruptedException e) {
	                  // An interrupt while waiting force-stops the session but keeps syncStop
	                  // false, so the loop waits again for the session to end. If the stop call
	                  // itself fails, the loop exits with -1003.
	                  Log.i(TAG, "Sync is forced to stop by InterruptedException.");
	                  try {
	                      msg.sync_result = 7;
	                      msg.sync_resultMsg = "Interrupted by System";
	                      Bundle bundle = new Bundle();
	                      bundle.putBoolean("force", true);
	                      sessionManager.stopSync(syncUri, bundle);
	                      syncStop = false;
	                  } catch (RemoteException e1) {
	                      Log.e(TAG, "Failed to force stop PFS:" + e1.getMessage());
	                      SyncMsg.numIoExceptions++;
	                      msg.sync_result = -1003;
	                      msg.sync_resultMsg = e1.getMessage();
	                      syncStop = true;
	                  }
	              }
	
	              // Example: after five consecutive -1002 results have each been turned into 3 and
	              // restarted, a sixth stays -1002, the loop ends, and it is counted as an I/O
	              // exception. Any other result resets the counter.
	              if (msg.sync_result == -1002) { //timeout case, retry up to SYNC_TIMEOUT_RETRY_MAX times
	            	  if (syncRetryCount < SYNC_TIMEOUT_RETRY_MAX ) {
	            		  syncRetryCount++;
	            		  msg.sync_result = 3;
	            		  Log.i(TAG, "PFS Timeout("+ msg.sync_resultMsg + "): Try again, current attempt is " + syncRetryCount);
	            	  } else {
	            		  Log.i(TAG, "PFS Timeout: No Retry");
	            	  }
	              } else {
	            	  syncRetryCount = 0;
	              }
	
	  
	              // A successful two-way session moves the next pending records to the service. A
	              // count above 0 becomes 3, which asks for a restart; 0 leaves 0, so the loop
	              // finishes; -19 becomes 4 and ends the loop as interrupted.
	              if ((msg.sync_result == 0) && requireBatchOperation(syncMode)) {
	            	  //prepare for next batch  
	            	  msg.sync_result = prepareForNextBatch();	        	  
	            	  if (msg.sync_result > 0) { //we have more work, condition to resume this loop automatically
	            		  msg.sync_result = 3;
	            	  } else if (msg.sync_result == -19) {
	            		  msg.sync_result = 4;
	            		  msg.sync_resultMsg = "Interrupted by System";
	                      syncStop = true;

	                      synchronized (mLock) {
	                          // Wakes any other thread waiting on mLock once the batch is
	                          // abandoned.
	                          mLock.notifyAll();
	                      }	                	  
	            	  }
	              }	              
	  
	              // Result 3 restarts only while under the cap; with the default of 50, the
	              // fiftieth start is the last, and a later 3 ends the loop with fullSyncRequested
	              // set.
	              if ((msg.sync_result == 3) && (syncCount < SYNC_BATCH_COUNT_MAX)) {
	            	  try {
	            		  syncCount++;
	            		  // Reset to 1 so that the next pass waits for this new session's
	            		  // callback.
	            		  msg.sync_result = 1;
	            		  r = sessionManager.startSyncWithCallback(syncMode, syncExtras, mSyncListener);
	        			  // The loop stops unless the service accepted the restart with r = 0.
	        			  syncStop = true;
	        			  if (r == 0) {      		  
	    	        		  //wait for PFS/user
	    	        		  syncStop = false;
	                      
	    	        	  } else if (r == 6) {
	    	        		  msg.sync_result = 5;
	    	        	  } else if (r == 8) {
	    	        		  msg.sync_result = 6;
	    	        	  } else {
	    	        		  msg.sync_result = -2000 + r;
	    	        	  }
	            	  } catch (RemoteException ex) {
	            		  Log.e(TAG,"RemoteException:" + ex.getMessage());
	            	      SyncMsg.numIoExceptions++;
	            		  msg.sync_result = -1003;
	            		  msg.sync_resultMsg = ex.getMessage();
	            	  }
	              }
	          } // end of while
	  
	          // Folds the final result into static counters. Results 3 through 7 ask for another
	          // full sync. Any code not listed, including the -2000 + r start failures and the
	          // negative end-session codes without a case of their own, counts as a parse
	          // exception.
	          switch (msg.sync_result) {
	          case 0:
		          // Any mode whose string starts with the SYNCMODE_WIPEOUT value also updates the
		          // last backup time.
		          if (syncMode.startsWith(SYNCMODE_WIPEOUT)) { //WIPEOUT
		        	  SyncPref.setLastSuccessfulBackupTime(System.currentTimeMillis());
		        	  SyncPref.setLastSuccessfulSyncTime(System.currentTimeMillis());
		          } else {
		        	  SyncPref.setLastSuccessfulSyncTime(System.currentTimeMillis());
		          }
	        	  break;
	          case -1:
	        	  SyncMsg.numAuthExceptions++;
	        	  break;
	          case 3:
	        	  msg.fullSyncRequested = true;
	        	  break;
	          case 4:
	          case 7:
	        	  msg.fullSyncRequested = true;
	        	  break;
	          case 5:
	          case 6:
	        	  msg.fullSyncRequested = true;
	        	  break;
	          case -1005:
	        	  SyncMsg.numUserException++;
	        	  break;
	          case -1002:
	        	  SyncMsg.numIoExceptions++;
	        	  break;
	          case -1011:
	        	  SyncMsg.numAuthExceptions++;
	        	  break;
	          default:
	        	  SyncMsg.numParseExceptions++;
	        	  break;
	          }
	  
	          // Clearing the flag and calling notifyAll under its monitor wakes a preempting
	          // request waiting in the busy branch. The copy is taken in the same block, so later
	          // callbacks cannot change what is returned.
	          synchronized (sync_in_progress) {
				  sync_in_progress.set(false);
				  sync_in_progress.notifyAll();
		          msgLocal = SyncMsg.newInstance(msg);
	          }
	  
	          Log.i(TAG, "Normal Sync End: " + msgLocal.sync_result);
	
		      client.getSyncObserver().notifySyncComplete(msgLocal);
	          return msgLocal;
	      }
		  finally {
	          // Runs on every exit, including an unchecked exception.
	          Log.i(TAG, "Complete sync session for batch count:" + syncCount);
	      }
	}
	
	private boolean requireBatchOperation(String syncMode) {
	    // Matches both "syncmode_generic_twoway_sync" and "syncmode_generic_twoway_rechdr"; the
	    // put, get and get-header modes never run batches.
	    return syncMode.startsWith("syncmode_generic_twoway");
	}
	
	
	/**
	 * The service's pause reason is kept only for the log; the result is then forced to 4, an
	 * interrupted pause, and the waiter on mLock is woken. extras must not be null.
	 */
	@Override
	public void handleOnPauseSession(Bundle extras) {
		  msg.sync_result = extras.getInt("endReason");
		  msg.sync_resultMsg = extras.getString("endReasonDetail");
		  Log.i(TAG,"Sync paused:" + msg.sync_result + " Detail:" + msg.sync_resultMsg);
		  msg.sync_result = 4;
		  synchronized (mLock) {
	           mLock.notifyAll();
	      }	                	  	
	}
	
	/**
	 * Maps the service's end reason to app codes. 0 gives 0 and 1 gives 4. For 2, the detail
	 * AUTHFAILED gives -1, TIMEOUT gives -1002, USEREXPIRED gives -1005, and anything else gives
	 * -11. For 3, TRANSPORTTIMEOUT gives -1002, a detail starting with ERRORCODE gives -22, and
	 * anything else gives -10. For 4, a pending quota flag in put or two-way-sync mode gives -74,
	 * and otherwise -1010; any other reason gives -1010. It then finalizes synced rows and drops
	 * local deletions. extras must carry endSessionParam.
	 */
	@Override
	public void handleOnEndSession(Bundle extras) {
		  msg.sync_result = extras.getInt("endReason");
		  msg.sync_resultMsg = extras.getString("endReasonDetail");
		  Log.i(TAG,"Sync end:" + msg.sync_result + " Detail:" + msg.sync_resultMsg);
		  Log.d(TAG, "time: " + System.currentTimeMillis());
		  for (String key: extras.keySet()) {
		       Log.d(TAG, "key is " + key);
		  }
		  EndSessionParam param = extras.getParcelable("endSessionParam");
		  StringBuilder sb = new StringBuilder();
		  sb.append("End Reason: "+msg.sync_result + " \n"); 
		  sb.append("totalReqmsgSize: "+param.sessionStat.totalReqmsgSize + " \n");
	      sb.append("totalRespmsgSize: "+param.sessionStat.totalRespmsgSize + "\n");
	      sb.append("roundTripCount: "+param.sessionStat.roundTripCount + " \n"); 
	      sb.append("startSyncTime: "+param.sessionStat.startSyncTime + " \n");
	      sb.append("totalSyncTime: "+param.sessionStat.totalSyncTime + " \n");
	      Log.d(TAG, sb.toString());
	      
	      // Every data store is logged, but only the first one's size is stored as server disk
	      // usage.
	      if (param.sessionStat.dataStores != null && param.sessionStat.dataStores.length > 0) {
		      for (int i = 0; i < param.sessionStat.dataStores.length; i++) {
		    	  Log.d(TAG, "DataStore: "+param.sessionStat.dataStores[i].dataStoreId + " size: " + param.sessionStat.dataStores[i].totalObjSize);
		      }
	      
	    	  SyncPref.setServerUsedDiskSpace(param.sessionStat.dataStores[0].totalObjSize);
	      }
	      switch(msg.sync_result) {
	      case 0:
	    	  if (msg.sync_result == 7) {
	    		  msg.sync_result = 4;
	    	  } else {
	    		  msg.sync_result = 0;
	    	  }
	    	  break;
	      case 1:
	    	  msg.sync_result = 4;
	    	  break;
	      case 2:
	    	  if("AUTHFAILED".equals(msg.sync_resultMsg)) {
	    		  msg.sync_result = -1;
	    	  } else if("TIMEOUT".equals(msg.sync_resultMsg)) {
	    		  msg.sync_result = -1002;
	    	  } else if("USEREXPIRED".equals(msg.sync_resultMsg)) {
	    		  msg.sync_result = -1005;
	    	  }
	    	  else
	    		  msg.sync_result = -11;
	    	  break;
	      case 3:
	    	  if("TRANSPORTTIMEOUT".equals(msg.sync_resultMsg)) {
	    		  msg.sync_result = -1002;
	    	  } else if(msg.sync_resultMsg != null && msg.sync_resultMsg.startsWith("ERRORCODE")) {
                  Log.w(TAG, " Syn end reason detail:" + msg.sync_resultMsg);
	    		  msg.sync_result = -22;
	    	  } else
	    		  msg.sync_result = -10;
	    	  break;
	      case 4:
	    	  // The quota flag is reset only when it produces -74, so in other modes it stays set
	    	  // for a later session.
	    	  if (quotaExceeded &&
	    		  ("syncmode_generic_put".equals(currentSyncMode) ||
	    		   "syncmode_generic_twoway_sync".equals(currentSyncMode)) ) {
	    		  quotaExceeded  = false;
	    		  msg.sync_result = -74;
	    	  } else {
	    		  msg.sync_result = -1010;
	    	  }
	    	  break;
	      default:
	    	  msg.sync_result = -1010;
	      }
	
		  updateSyncFinishStatus();
		  clearDeletedRecords();
	}
	
    /**
     * Deletes the local rows returned by the status query that were never inserted into the change
     * logger, since the server has no copy of them to remove. The do-while(false) wrapper turns
     * continue into an exit when the cursor is null, and finally always closes the cursor.
     */
    private void clearDeletedRecords() {
        Cursor c = null;
		try {
			c = mContext.getContentResolver()
					.query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
							KiiFile.PROJECTION,
							"status=? or status=?",
							new String[] { Integer
									.toString(2) },
							null);
			do {
				if (c == null) {
					continue;
				}
				if (!c.moveToFirst()) {
					// do nothing
				} else {
					do {
						KiiFile kF = KiiFile.createFromCursor(c);
						boolean isInsertedToPfs = kF.isInsertedToPfs();
						if (!isInsertedToPfs) {
							kF.deleteLocalRecord(false);
						}
					} while (c.moveToNext());
				}
			} while (false);
		} finally {
            if (c != null) {
                c.close();
            }
		}
        
    }
	
	/**
	 * Logs the keys and the synced, rejected and purged record arrays of a completed message; it
	 * changes no state.
	 */
	@Override
	public void handleOnMessageCompleted(Bundle extras) {
		if (extras != null) {
			for (String key: extras.keySet()) {
				Log.d(TAG, "handleOnMessageComplete, key is " + key);
			}
            String[] syncedRecords = extras.getStringArray("syncedRecords");
            logStringArray("syncedRecords", syncedRecords);
            
            String[] rejectedRecords = extras.getStringArray("rejectedRecords");
            logStringArray("rejectedRecords", rejectedRecords);
            String[] purgedRecords = extras.getStringArray("purgedRecords");
            logStringArray("purgedRecords", purgedRecords);
		} else {
			Log.d(TAG, "  extras: null ");
		}
		
	}
	
	/**
	 * Finds rows at status 7, which prepareForSync sets, and asks the change logger for each row's
	 * sync status. Rows at 2 or 22 count as synced: the row stores the GUID, clears and deletes
	 * its temp file, and becomes status 1 when the local file exists or 3 when it does not. Synced
	 * URIs are reported to the observer together, after which the optional server-delete purge
	 * runs.
	 */
	private void updateSyncFinishStatus() {
		
		Cursor c = null;
		ArrayList<Uri> lUris = new ArrayList<Uri>();
		try {
			c = mContext.getContentResolver()
					.query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
							KiiFile.PROJECTION,
							"status=?",
							new String[] { Integer
									.toString(7) },
							null);
	        
			do {
				if (c == null) { 
					continue;
				}
				if (!c.moveToFirst()) {
					// do nothing
				} else {
					do {
						long id = c
								.getLong(c
										.getColumnIndexOrThrow("_id"));
			            Uri uri = ContentUris.withAppendedId(DatabaseHelper.FileColumns.FILE_CONTENT_URI, id);
			            Log.d(TAG, "syncImage: uris: " + uri);
				            // Each row costs two remote calls, one for its status and one for its
				            // GUID.
				            int status = SyncManager.getRecordSyncStatus(uri);
				            String guid = SyncManager.getGuid(id);
				            Log.d(TAG, "sync status: " + status + ", guid: " + guid);
				            if (status == 2 || status == 22) {
				            	lUris.add(uri);
				            	Log.d(TAG, "luid: "+ id + " sync success: " + status);
				            	
				            	ContentValues cv = new ContentValues();
						        cv.put("guid", guid);
						        //set TmpFilePath to null
						        KiiFile f = KiiFile.createFromCursor(c);
						        String tmpFilePath = f.getTmpPath();
						        Log.v(TAG, "Get Tmp Path:" + tmpFilePath);
						        // The column is cleared whenever a path was recorded, even if that
						        // file no longer exists on disk.
						        if(!TextUtils.isEmpty(tmpFilePath)) {
						        	cv.putNull("TmpFilePath");
						        	File tmpFile = new File(tmpFilePath);
	                                if (tmpFile.exists()) {                               
	                                    boolean suc = tmpFile.delete();
	                                    if (!suc) {
	                                    	Log.i(TAG, "Failed to delete file: " + tmpFile);
	                                    }
	                                }
						        }
						        if (f.isLocalFileExists()) {						        	
						        	cv.put("status", 1);
						        } else {
						        	cv.put("status", 3);
						        }
				                Log.d(TAG, "update: " + uri);
				                mContext.getContentResolver().update(uri, cv,
				                        "_id=?",
				                        new String[] { Long.toString(id) });
				            } 			            			    

					} while (c.moveToNext());

				} 
			} while (false);
		} finally {
            if (c != null) {
                c.close();
            }
		}
            
        // The observer is notified once with every synced URI, and only when at least one row was
        // synced.
        if (lUris.size() > 0) {
    		client.getSyncObserver().notifyLocalChangeSynced(lUris.toArray(new Uri[0]));
        }	 
		// The purge depends only on the preference, not on whether any row was synced.
		if (SyncPref.getAutoPurgeServerDeleteContent()) {
	        mContext.getContentResolver().delete(GenericSyncProvider.PURGE_DIRTY_CONTENT_URI, null, null);
		}
	}
	
	/**
	 * Unlike getGuid, it does not check for initialization first; a failed remote call returns 0.
	 */
	public static int getRecordSyncStatus(Uri uri) {
		int result = 0;
		
        try {
			result = changeLogger.getRecordSyncStatus(uri);
		} catch (RemoteException e) {
			Log.e(TAG,"Failed to get record sync status : " + e.getMessage());
		}        
        
        return result;
	}

	/**
	 * Selects rows at status 10, most recently updated first, and prepares up to
	 * SYNC_BATCH_COUNT_PER_SYNC_SESSION of them. It returns the number prepared, which is 0 for no
	 * rows or a null cursor, or -19 when a stop was requested. Exceptions are swallowed, so the
	 * count reached so far is returned.
	 */
	private int prepareForNextBatch() {
		int i=0;
		Cursor c = mContext.getContentResolver().query(
											DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
											KiiFile.PROJECTION,
											"status=?",
											new String[] {Integer.toString(10)},
											"UpdateTime DESC"
											);
		try { 
			if(c!=null && c.moveToFirst()) {
				do {
					// Checked before each row, so a stop requested mid-batch prevents any further
					// row from being prepared.
					if (msg.sync_result == 7) {
						return -19;				
					}
					i++;
					KiiFile f = KiiFile.createFromCursor(c);
					prepareForSync(f);
					// With the default of 1, each session start carries exactly one newly prepared
					// record.
					if (i >= SYNC_BATCH_COUNT_PER_SYNC_SESSION) {
						break;
					}
				} while(c.moveToNext());
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (c!=null) {		
				c.close();
				c=null;
			}
		}
		return i;	
	}
	
	/**
	 * Refreshes the fingerprint, then inserts the record into the change logger if it is new or
	 * updates it otherwise. Result 0 sets status 7, which updateSyncFinishStatus later looks for;
	 * 4 sets 12; an insert result of 11 sets 11. Any other code leaves the row at status 10, so a
	 * later batch can pick it again.
	 */
	private void prepareForSync(KiiFile f) {
		//calculate finger print and set back to provider
		prepareSyncData(f);
		Uri uri = ContentUris.
		withAppendedId(DatabaseHelper.FileColumns.FILE_CONTENT_URI, f.mId);
		int ret = -1;
		ContentValues cv = new ContentValues();
		if (!f.isInsertedToPfs()) {
			ret = f.insertPFSRecord();		
			Log.d(TAG, "prepareForSync insert(): " + ret + " for record: " + uri);
			if (ret == 0) {
				cv.put("status", 7);
				// The file timestamp is recorded only on a first successful insert, not on
				// updates.
				cv.put("filetimestamp_last_synced", f.getFileTimeStamp());
			} else if (ret == 4) {
				cv.put("status", 12);
			} else if (ret == 11) {
				cv.put("status", 11);
			} else {
				Log.e(TAG, "PFS insertion failed code = " + ret);
			}
		} else {
			ret = f.updatePFSRecord();
			Log.d(TAG, "prepareForSync update(): " + ret + " for record: " + uri);
			if (ret == 0) {
				cv.put("status", 7);
			} else if (ret == 4) {
				cv.put("status", 12);
				Log.w(TAG, "PFS update failed code = " + ret);
			} else {
				Log.e(TAG, "PFS update failed code = " + ret);
			}
		}
		
		// No write is made when the result left the values empty.
		if (cv.size() > 0)
			mContext.getContentResolver().update(
					DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					cv,
					"_id=?",
					new String[] {Long.toString(f.mId)}
			);	
	}

	
	/**
	 * Acts only on rows still at status 10 whose local file exists, and writes the computed
	 * fingerprint to the row. It uses the static context, so it needs a live instance.
	 */
	private static void prepareSyncData(KiiFile f) {
		String localFilePath = f.getLocalPath();
		if (TextUtils.isEmpty(localFilePath)) {
			return;
		}
		File file = new File(localFilePath);
		if (!file.exists()) {
			return;
		}
		if (f.mStatus == 10) {
			ContentValues cv = new ContentValues();
			cv.put("X_KiiBox_FingerPrint", f.getFingerprint());
			mContext.getContentResolver().update(
					DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					cv,
					"_id=?",
					new String[] {Long.toString(f.mId)}
			);
		}
	}
	
	
	@Override
	public void handleOnRejectedRecord(Bundle extras) {
		// The record URI must be present, because parseId below reads the row id from it.
		Uri uri = (Uri) extras.getParcelable("recordUri");
		int reason = -1;
		// A missing reason defaults to -1, so such rejections are only logged.
		if (extras.containsKey("rejectReason")) {
			reason = extras.getInt("rejectReason", -1);
		} 
		Log.d(TAG, "handleOnRejectedRecord, uri is " + uri + ", reason is " + reason);
		// Only reason 5 is handled: it sets the flag that handleOnEndSession turns into -74,
		// notifies the observer, and marks the row -7.
		if (reason == 5) {
		  quotaExceeded = true;
		  client.getSyncObserver().notifyQuotaExceeded(uri);
		  long id = ContentUris.parseId(uri);
		  ContentValues values = new ContentValues();
		  values.put("status", -7);
		  mContext.getContentResolver().update(uri, values, "_id=?",
	                new String[] { String.valueOf(id) });
		}
	}

	//generate a random UUID used as device id
	private static String getUuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Reasons 0 and 2 mark the row -2 and reason 1 marks it 11; other reasons are logged and leave
	 * the row unchanged. The update is made only when a URI is supplied, and it uses no selection
	 * beyond the URI itself.
	 */
	@Override
	public void handleOnSkippedRecord(Bundle extras) {
		Uri uri=(Uri) extras.getParcelable("skippedRecordUri");
		String filePath = extras.getString("skippedFilePath");
		int reason = extras.getInt("skipReason");
		int status=-1;		
		switch(reason){
		case 0: case 2:
			status = -2;
			break;
		case 1:
			status = 11;
			break;
		default:
			Log.v(TAG, "Skipped reason not found");
	
		}
		if(uri!=null && status!=-1){
			Log.d(TAG, "handleOnSkippedRecord, uri :" +uri +"filepath: "+filePath +", reason :" + reason);
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			mContext.getContentResolver().update(uri, cv, null, null);
		}
	}

    /**
     * Refresh header for a kiiFile
     * @param kiiFile KiiFile on which a refresh header is requested.
     * @param handleOverLimit whether a sync session in progress may be interrupted
     * @return Error code or 0 for success
     */
	public int refreshHeader(KiiFile kiiFile, boolean handleOverLimit) {
        // Use GUID to get the file header from server
        if (kiiFile.getGuid() == null) {
            // A file without a GUID has no server header to fetch, so -55 is returned without
            // starting a session.
            return -55;
        }

        // Prepare sync parameters
        Bundle map = getSyncExtras(false);
        // The local id is passed under this key for the get-header mode.
        map.putString("arrangement_generic_get_header_name_ref/generic_luid",
                Long.toString(kiiFile.getId()));

        // Becomes the interrupt flag that onPerformSync reads and removes, letting this request
        // preempt a running session.
        map.putBoolean(KEY_INTERRUPT, handleOverLimit);
        
        // Runs synchronously and blocks until the session ends. This local msg hides the static
        // field of the same name.
        SyncMsg msg = onPerformSync(SYNCMODE_GENERIC_GET_HEADER, map);
        return msg.sync_result;
    }
	
}
