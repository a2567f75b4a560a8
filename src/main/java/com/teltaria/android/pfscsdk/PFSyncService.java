/*
 * An Android bound service that, on its first bind, reads a logging config and a sync setting from
 * XML meta-data on its own manifest entry. It then opens the sync-anchor and file-path databases,
 * builds the session listener, resolver, record IO provider and transport provider, and starts the
 * engine through PFSEngineThreadExecutor. Initialization is attempted once per service instance,
 * and its outcome is broadcast with a numeric result code. onBind then returns the session manager
 * or the change logger, chosen by the intent action. onDestroy disposes the executor and
 * databases, and public getters expose the built components to code that holds this service.
 */
package com.teltaria.android.pfscsdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.util.Log;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.ChangeLogger;
import com.teltaria.android.pfscsdk.impl.DrivePFSEngineManager;
import com.teltaria.android.pfscsdk.impl.FileIntegrityDatabase;
import com.teltaria.android.pfscsdk.impl.FilePathDatabase;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.MapDatabase;
import com.teltaria.android.pfscsdk.impl.PFSEngineException;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;
import com.teltaria.android.pfscsdk.impl.Pair;
import com.teltaria.android.pfscsdk.impl.ProgressResolver;
import com.teltaria.android.pfscsdk.impl.Receiver;
import com.teltaria.android.pfscsdk.impl.RechdrRecbodyResolver;
import com.teltaria.android.pfscsdk.impl.RecordIOProviderImpl;
import com.teltaria.android.pfscsdk.impl.SessionListenerImpl;
import com.teltaria.android.pfscsdk.impl.SessionManager;
import com.teltaria.android.pfscsdk.impl.StartSyncListener;
import com.teltaria.android.pfscsdk.impl.SyncAnchorDatabase;
import com.teltaria.android.pfscsdk.impl.SyncSettingConverter;
import com.teltaria.android.pfscsdk.impl.SyncSettingGenerator;
import com.teltaria.android.pfscsdk.impl.SyncSettingValidator;
import com.teltaria.android.pfscsdk.impl.TransportProviderImpl;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.measure.RecordIOProviderWrapper;
import com.teltaria.android.pfscsdk.impl.measure.SessionListenerWrapper;
import com.teltaria.android.pfscsdk.impl.measure.TransportProviderWrapper;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PFSyncService extends Service {
	/**
	 * Tag used by every direct Log call and Log.isLoggable check in this class.
	 */
	public static final String TAG = "PFSCSDK";

	/**
	 * Combined with REVISION_STRING and the engine's version and revision in getVersionString.
	 */
	public static final String VERSION_STRING = "1.0";
	public static final String REVISION_STRING = "r14145";
	/** Device ID max length is 36 characters. */
	private static final int DEVICE_ID_MAX_LENGTH = 36;
	
	/**
	 * Actions are the fully qualified interface class names, so a client must bind with the action
	 * set to ISessionManager's or IChangeLogger's class name; onBind returns null for any other
	 * action.
	 */
	private static final String ACTION_ISESSIONMANAGER = 
			ISessionManager.class.getName();
	private static final String ACTION_ICHNAGELOGGER = 
			IChangeLogger.class.getName();
	/**
	 * Expected schema version for each database, keyed by class name and held as strings to match
	 * the String values read from and written to MapDatabase.
	 */
	private static final Map<String, String> DBVERSION_MAP;
	static
	{
		// Loaded once, when the class is initialized, before any instance is constructed.
		System.loadLibrary("pfsengine");

		Map<String, String> map = new HashMap<String, String>();
		map.put(FileIntegrityDatabase.class.getName(), Integer.toString(1));
		map.put(FilePathDatabase.class.getName(), Integer.toString(2));
		map.put(PendedPropertyDatabase.class.getName(), Integer.toString(1));
		map.put(PendedRecordDatabase.class.getName(), Integer.toString(1));
		map.put(SyncAnchorDatabase.class.getName(), Integer.toString(2));
		// Wrapped so the expected versions cannot be changed at run time.
		DBVERSION_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * Set only as the last step of a successful initiate3, so a non-null value means every earlier
	 * step succeeded.
	 */
	private SessionManager sessionManager;
	private SessionListenerImpl sessionListener;
	private ChangeLogger changeLogger;
	private RechdrRecbodyResolver resolver;
	private TransportProviderImpl transportProvider;
	private RecordIOProviderImpl recordIOProvider;
	private Setting setting;
	private FilePathDatabase filePathDatabase;
	
	/**
	 * Starts as "none" and changes only through setCurrentCompression.
	 */
	private String currentCompression = "none";
	/**
	 * Set to true before initiate runs, so a failed initialization is not retried on later binds.
	 */
	private boolean initiated = false;
	private ProgressResolver progressResolver;
	/**
	 * Becomes true only after a device id has been written into the session manager; later binds
	 * then skip the device id checks.
	 */
	private boolean isAlreadySessionManagerBound;
	/**
	 * Read from the "appId" intent extra while loading settings and later sent in the DATARESET
	 * broadcast.
	 */
	private String appId;

	public PFSyncService() {
		Log.v(TAG, "VERSION: " + PFSyncService.getVersionString());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.v(TAG, "PFSyncService.onCreate");
	}

	/**
	 * Synchronized with the initiated flag so concurrent binds run initialization once. Example:
	 * if FilePathDatabase fails to open, initiate3 returns first=1, so the INITIALIZED broadcast
	 * carries initResult=1 and an error is logged; failureReason is added only when second is
	 * non-null.
	 */
	private synchronized void initiate2(Intent arg) {
		if (!initiated) {
			initiated = true;
			Pair<Integer, Integer> reason = initiate(arg);
			if (reason != null) {
				// A missing result code becomes -1, so the broadcast always carries initResult.
				if (reason.first == null) {
					reason.first = new Integer(-1);
				}

				Intent intent = new Intent("com.teltaria.android.pfscsdk.INITIALIZED");
				intent.putExtra("initResult", reason.first.intValue());
				if (reason.second != null) {
					intent.putExtra("failureReason", reason.second.intValue());
				}
				
				if (reason.first.intValue() != 0) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, String.format("fail to create PFSyncService: " +
								"reason=%d", reason.first));
					}
				}

				sendBroadcast(intent);
			} else {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "initiate return null");
				}
			}
		}
	}
	
	/**
	 * Returns initialization result.<br>
	 * first: initiate result.<br>
	 */
	private Pair<Integer, Integer> initiate(Intent arg) {
		// Runs initiate3 and, when it reports 0, sends the DATARESET broadcast using the reset
		// flag that the engine start filled in.
		if (LogUtility.isLoggable()) {
			LogUtility.enter(1703937);
		}

		// Filled in by PFSEngineThreadExecutor.initiate and read only on a 0 result, which
		// initiate3 returns only after that call has succeeded.
		Receiver<Boolean> isDBReset = new Receiver<Boolean>();
		Pair<Integer, Integer> retval = initiate3(arg, isDBReset);
		
		if (checkInitiateResult(retval)) {
			boolean isReset = isDBReset.value.booleanValue();
			if (retval.first.intValue() == 0) {
				sendDataRestIntent(isReset);
			}
		}
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(1703937, 0);
		}
		
		return retval;
	}
	
	/**
	 * True only when the pair, its first value and a zero code are all present.
	 */
	private boolean checkInitiateResult(Pair<Integer, Integer> result) {
		boolean retval;
		
		if (result == null) {
			retval = false;
		} else if (result.first == null) {
			retval = false;
		} else if (result.first.intValue() != 0) {
			retval = false;
		} else {
			retval = true;
		}
		
		return retval;
	}
	
	/**
	 * Steps run in a fixed order, and the first failure returns its code: 2 for log config or
	 * settings problems, 1 when a database fails to open, 3 when the engine fails to start, and 0
	 * on success. Each later step relies on objects built by earlier ones.
	 */
	private Pair<Integer, Integer> initiate3(Intent arg, Receiver<Boolean> isDBReset) {
		if (LogUtility.isLoggable()) {
			LogUtility.enter(1703939);
		}
		
		Pair<Integer, Integer> failReason = new Pair<Integer, Integer>();
		
		boolean success;
		try {
			// The boolean result is ignored; only an exception aborts with code 2.
			loadLogConfig();
		} catch (PFSEngineException e) {
			failReason.first = new Integer(2);
			return failReason;
		}
		
		Setting setting = null;
		try {
			setting = loadPreference2(arg);
		} catch (PFSEngineException e) {
			// A load exception is only logged; it and a null setting both end with code 2.
			if (LogUtility.isLoggable()) {
				Log.e(TAG, "load 6E xml error", e);
			}
		}
		if (setting ==null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(1703939, 0);
			}
			
			failReason.first = new Integer(2);
			return failReason;
		}
		this.setting = setting;

		// The database must be initiated before getInstance is called below.
		success = SyncAnchorDatabase.initiate(this);
		if (!success) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(1703939, 1);
			}
			
			failReason.first = new Integer(1);
			return failReason;
		}
		SyncAnchorDatabase db = SyncAnchorDatabase.getInstance();

		success = FilePathDatabase.initiate(this);
		if (!success) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(1703939, 4);
			}
			
			failReason.first = new Integer(1);
			return failReason;
		}
		filePathDatabase = FilePathDatabase.getInstance();

		// Constructed in dependency order: the resolver takes the session listener, and the record
		// IO provider takes the resolver.
		this.sessionListener = new SessionListenerImpl(this, db);
		this.resolver = new RechdrRecbodyResolver(setting, 
				this.getContentResolver(), 
				sessionListener, 
				this);
		this.recordIOProvider = new RecordIOProviderImpl(this, setting, resolver);
		this.transportProvider = new TransportProviderImpl(this);
		this.progressResolver = new ProgressResolver(this);

		DrivePFSEngineManager drivePFSEngineManager = new DrivePFSEngineManager();
		// The engine receives these wrappers, while the getters below return the unwrapped
		// objects.
		ISessionListener slw = new SessionListenerWrapper(sessionListener);
		IRecordIOProvider rpw = new RecordIOProviderWrapper(recordIOProvider);
		ITransportProvider tpw = new TransportProviderWrapper(transportProvider);
		try {
			success = PFSEngineThreadExecutor.initiate(setting, rpw, slw, tpw, 
					drivePFSEngineManager, isDBReset);
		} catch (PFSEngineException e) {
			if (LogUtility.isLoggable()) {
				Log.e(TAG, "initiate pfs engine error", e);
			}
			success = false;
		}
		if (!success) {
			// The sync anchor database is disposed before code 3 is reported.
			SyncAnchorDatabase.dispose();
			
			if (LogUtility.isLoggable()) {
				LogUtility.leave(1703939, 2);
			}
			
			failReason.first = new Integer(3);
			return failReason;
		}
		
		this.changeLogger = new ChangeLogger(setting, this);
		
		// Both listeners are handed to the session manager in this order.
		List<StartSyncListener> listeners = new ArrayList<StartSyncListener>();
		listeners.add(this.sessionListener);
		listeners.add(this.recordIOProvider);
		
		this.sessionManager = new SessionManager(this, setting, db, listeners);
		
		failReason.first = new Integer(0);

		if (LogUtility.isLoggable()) {
			LogUtility.leave(1703939, 3);
		}
		
		return failReason;
	}
	
	/**
	 * Reads this service's own manifest meta-data and returns null when no service info is found
	 * or the setting fails validation; a missing component surfaces as PFSEngineException.
	 */
	private Setting loadPreference2(Intent intent) 
			throws PFSEngineException {
		if (LogUtility.isLoggable()) {
			LogUtility.enter(1703938);
		}
		
		PackageManager manager = this.getPackageManager();
		PackageItemInfo itemInfo = null;
		try {
			itemInfo = manager.getServiceInfo(
					new ComponentName(this, this.getClass()), 
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new PFSEngineException(e);
		}
		if (itemInfo == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(1703938, -1);
			}
			return null;
		}

		// The XML meta-data name can be chosen by the binding intent, falling back to a fixed
		// default name.
		String xmlName = intent.getStringExtra("preference");
		if (xmlName == null) {
			xmlName = "com.teltaria.android.pfscsdk.PFSyncService.preferences";
		}
		// Android returns null when no meta-data has that name; the parser is passed on unchecked.
		XmlResourceParser parser = itemInfo.loadXmlMetaData(manager, xmlName);
		// Stored on the instance here, before validation, so sendDataRestIntent sees it after a
		// successful load.
		appId = intent.getStringExtra("appId");
		
		// Build SyncSetting from 6E xml
		SyncSetting syncSetting = this.generateSyncSetting(parser, appId);
		
		// Validate
		SyncSettingValidator validator = new SyncSettingValidator();
		// Receives the validator's reason, which is written to the log on failure.
		Receiver<String> errMsg = new Receiver<String>();
		validator.setContext(this);
		boolean isValid = validator.isValidSyncSetting(syncSetting, errMsg);
		if (!isValid) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(1703938, -2, errMsg.value);
			}
			return null;
		}
		
		// Convert SyncSetting to Setting
		Setting retval = SyncSettingConverter.convert(syncSetting, this);
		
		// End
		if (LogUtility.isLoggable()) {
			LogUtility.leave(1703938, 0);
		}
		
		return retval;
	}

	/**
	 * Generate SyncSetting from 6E xml.
	 * 
	 * @param parser
	 * @param appId if non-null, it is appended to the content URIs of the datastores.
	 * 
	 * @return
	 * @throws PFSEngineException
	 */
	private SyncSetting generateSyncSetting(XmlResourceParser parser, String appId) 
			throws PFSEngineException {
		// A failure to append appId to the content URIs is only logged at debug level; the
		// generated setting is still returned.
		SyncSettingGenerator generator = new SyncSettingGenerator();
		SyncSetting retval = generator.generate(parser);
		if (appId != null) {
			boolean isSuccess = Utility.updateContentUris(retval.dataStores, appId);
			if (!isSuccess) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Fail to append appId to datastore contentUris.");
				}
			}
		}
		return retval;
	}

	/**
	 * Returns false when no service info is found and throws when the component cannot be
	 * resolved; the parser may be null if the logconfig meta-data is absent.
	 */
	private boolean loadLogConfig() throws PFSEngineException {
		PackageManager manager = this.getPackageManager();
		PackageItemInfo itemInfo = null;
		try {
			itemInfo = manager.getServiceInfo(
					new ComponentName(this, this.getClass()), 
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new PFSEngineException(e);
		}

		if (itemInfo == null) {
			return false;
		}
		
		XmlResourceParser parser = itemInfo.loadXmlMetaData(manager, 
				"com.teltaria.android.pfscsdk.PFSyncService.logconfig");
		
		LogUtility.loadConfig(this, parser);
		
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Called on every bind but does work only the first time.
		this.initiate2(intent);

		String action = intent.getAction();
		
		IBinder retval;
		if (ACTION_ISESSIONMANAGER.equals(action)) {
			Log.v(TAG, "onBind: " + ACTION_ISESSIONMANAGER);
			retval = this.getSessionManagerIfSucceedBinding(intent);
		} else if (ACTION_ICHNAGELOGGER.equals(action)) {
			Log.v(TAG, "onBind: " + ACTION_ICHNAGELOGGER);
			// Null when initialization did not reach the change logger, so the client gets no
			// binder.
			retval = this.changeLogger;
		} else {
			retval = null;
			Log.v(TAG, "onBind: no bind: " + action);
		}
		
		return retval;
	}

	/**
	 * Returns non-null when success.<br>
	 * Returns null when fail.
	 *
	 * @param intent
	 * @return
	 */
	private synchronized IBinder getSessionManagerIfSucceedBinding(Intent intent) {
		// Synchronized so two concurrent binds cannot both write a device id.
		IBinder retval;
		if (this.isAlreadySessionManagerBound) {
			retval = this.sessionManager;
		} else {
			retval = this.getSessionManagerIfSucceedBinding2(intent);
			// The flag stays false after a failed attempt, so the next bind tries again with its
			// own device id.
			this.isAlreadySessionManagerBound = (retval != null);
		}
		
		return retval;
	}
	
	private IBinder getSessionManagerIfSucceedBinding2(Intent intent) {
		// A missing id or one longer than 36 characters throws IllegalArgumentException out of
		// onBind; for example, a 37-character id is rejected.
		String deviceId = intent.getStringExtra("deviceId");
		if (deviceId == null) {
			throw new IllegalArgumentException("Can not find " +
					"ISessionManagerKey.DEVICEID");
		}
		
		if (deviceId.length() > DEVICE_ID_MAX_LENGTH) {
			throw new IllegalArgumentException("Device ID length is over, " +
					"maximum length is " + DEVICE_ID_MAX_LENGTH + " characters");
		}
		
		// Short-circuits when initialization failed, so overwriteDeviceId is not called and null
		// is returned.
		boolean success = this.sessionManager != null
				&& this.sessionManager.overwriteDeviceId(deviceId);
		
		IBinder retval;
		if (success) {
			retval = this.sessionManager;
		} else {
			if (Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "Fail to start SessionManager. Fail to overwrite device id.");
			}
			
			retval = null;
		}
		
		return retval;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand: flags=" + flags + " startId=" + startId);
		
		// Returns the superclass default; starting the service does not initialize it, only
		// binding does.
		int retval = super.onStartCommand(intent, flags, startId);
		
		return retval;
	}

	@Override
	public void onDestroy() {
		// --- Shut down thread executor
		try {
			// An exception is only logged so the databases below are still disposed.
			PFSEngineThreadExecutor.dispose();
		} catch (PFSEngineException e) {
			Log.e(TAG, Utility.getStackTraceAsString(e));
		}

		// --- Dispose databases
		SyncAnchorDatabase.dispose();
		FilePathDatabase.dispose();

		// --- Close callback list (absent if initialization did not get that far)
		if (this.sessionListener != null) {
			this.sessionListener.killCallbackList();
		}
		
		// --- End
		Log.v(TAG, "PFSyncService.onDestroy");
		
		super.onDestroy();
	}

	/**
	 * These getters return null for any component that initiate3 did not reach.
	 */
	public SessionManager getSessionManager() {
		return this.sessionManager;
	}
	
	public SessionListenerImpl getSessionListener() {
		return this.sessionListener;
	}
	
	public ChangeLogger getChangeLogger() {
		return this.changeLogger;
	}

	public RechdrRecbodyResolver getRechdrRecbodyResolver() {
		return this.resolver;
	}
	
	public Setting getSetting() {
		return this.setting;
	}
	
	/**
	 * Joins this SDK's version and revision with the engine's version and revision from
	 * WrenchManager.
	 */
	public static String getVersionString() {
		return "PFSyncService/" + VERSION_STRING + "-" + REVISION_STRING + 
				" (PFSEngine/" + WrenchManager.getVersionString() + "-" + 
				WrenchManager.getRevisionString() + ")";
	}

	public TransportProviderImpl getTransportProvider() {
		return this.transportProvider;
	}

	public RecordIOProviderImpl getRecordIOProvider() {
		return this.recordIOProvider;
	}

	public ProgressResolver getProgressResolver() {
		return this.progressResolver;
	}
	
	public String getCurrentCompression() {
		return this.currentCompression;
	}
	
	public void setCurrentCompression(String compression) {
		this.currentCompression = compression;
	}
	
	public FilePathDatabase getFilePathDatabase() {
		return this.filePathDatabase;
	}

	public boolean isSuspendRequiredByTestMode() {
		// True whenever forceSuspendMode is set, regardless of its value.
		boolean retval = (this.setting.setting.forceSuspendMode != null);
		
		return retval;
	}
	
	public void sendTestContinueIntent() {
		// Broadcasts SUSPENDED with no extras.
		Intent intent = new Intent("com.teltaria.android.pfscsdk.SUSPENDED");
		
		this.sendBroadcast(intent);
	}
	
	/**
	 * If the engine already reset its data and versions match, only the SDK databases are cleared.
	 * If versions differ and the engine did not reset, the SDK databases are cleared and then each
	 * datastore is reset. If both apply, the datastore reset is skipped. Any failure gives NG; no
	 * reset needed gives NOTRESET.
	 */
	private ResetResult resetDataIfNeed(boolean isPFSEngineDBReset) {
		boolean requireDBReset = this.requireDatabaseReset();

		ResetResult retval;
		if (!isPFSEngineDBReset && !requireDBReset) {
			retval = ResetResult.NOTRESET;
		} else {
			boolean success = false;
			if (requireDBReset) {
				// Reset PFSCSDK original data and PFSEngine
				success = this.deletePFSCSDKData();
			} else if (isPFSEngineDBReset) {
				// Reset PFSCSDK original data
				success = this.deletePFSCSDKData();
			}
			if (success) {
				if (requireDBReset) {
					if (!isPFSEngineDBReset) {
						// Reset PFSEngine
						success = this.deletePFSEngineData();
					}
				}
			}
			retval = success ? ResetResult.RESET : ResetResult.NG;
		}
		
		return retval;
	}
	
	private boolean requireDatabaseReset() {
		// Returns true at the first database whose stored version differs from DBVERSION_MAP; for
		// example, a stored "1" for FilePathDatabase against the expected "2" triggers a reset.
		final MapDatabase mapDatabase = MapDatabase.getInstance(this);
		
		boolean retval = false;
		
		Iterator<Entry<String, String>> it = DBVERSION_MAP.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			
			String value = mapDatabase.getValue(entry.getKey());
			if (!Utility.stringEqueals(value, entry.getValue())) {
				retval = true;
				break;
			}
		}
		
		return retval;
	}

	/**
	 * Clears the databases in a fixed order and stops at the first failure, leaving the later ones
	 * untouched.
	 */
	private boolean deletePFSCSDKData() {
		boolean success;
		
		// Delete data of FileIntegrityDatabase.
		FileIntegrityDatabase fileIntegrityDatabase = 
				FileIntegrityDatabase.getInstance(this);
		success = fileIntegrityDatabase.resetData();
		if (!success) {
			return false;
		}
		
		// Delete data of FilePathDatabase.
		FilePathDatabase filePathDatabase = FilePathDatabase.getInstance();
		success = filePathDatabase.resetData();
		if (!success) {
			return false;
		}
		
		// Delete data of PendedPropertyDatabase.
		PendedPropertyDatabase pendedPropertyDatabase = 
				PendedPropertyDatabase.getInstance(this);
		success = pendedPropertyDatabase.resetData();
		if (!success) {
			return false;
		}
		
		// Delete data of PendedRecordDatabase.
		PendedRecordDatabase pendedRecordDatabase = 
				PendedRecordDatabase.getInstance(this);
		success = pendedRecordDatabase.resetData();
		if (!success) {
			return false;
		}

		// Delete data of SyncAnchorDatabase.
		SyncAnchorDatabase syncAnchorDatabase = SyncAnchorDatabase.getInstance();
		success = syncAnchorDatabase.resetData();
		if (!success) {
			return false;
		}
		
		return true;
	}
	
	private boolean deletePFSEngineData() {
		// Resets datastores by index from 0 to size minus 1 with an empty filter, stopping at the
		// first non-OK result; with no datastores it returns true.
		PropertyConditionVec filter = new PropertyConditionVec();
		final ResetType type = new ResetType(2);

		boolean retval = true;

		int num = this.setting.setting.dataStores.size();
		for (int i=0 ; i<num ; i++) {
			Result result = Utility.doResetDatastoreTask(i, filter, type);
			if (!Utility.isResultOK(result)) {
				retval = false;
				break;
			}
		}

		return retval;
	}
	
	private boolean updateDatabaseVersion() {
		// Writes every expected version and stops at the first failed put; entries written before
		// the failure stay stored.
		final MapDatabase mapDatabase = MapDatabase.getInstance(this);

		boolean retval = true;
		
		Iterator<Entry<String, String>> it = DBVERSION_MAP.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			
			boolean success = mapDatabase.put(entry.getKey(), entry.getValue());
			if (!success) {
				retval = false;
				break;
			}
		}
		
		return retval;
	}

	private void sendDataRestIntent(boolean isReset) {
		// appId is null when the binding intent carried no "appId" extra.
		Intent intent = new Intent("com.teltaria.android.pfscsdk.DATARESET");
		intent.putExtra("appId", this.appId);
		intent.putExtra("isReset", isReset);
		
		this.sendBroadcast(intent);
	}
	
	/**
	 * NG marks a failed deletion, NOTRESET means nothing needed clearing, and RESET means the data
	 * was cleared.
	 */
	private enum ResetResult {
		NG,
		NOTRESET,
		RESET,
	}
	
}
