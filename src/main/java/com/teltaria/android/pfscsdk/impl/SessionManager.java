/*
 * Implements the binder-side session control for sync: starting, pausing, resuming, stopping and
 * polling a session, plus resetting stored anchors and nonces. A start request is checked against
 * the configured sync mode and turned into engine parameters. A `SyncParam` holds the server, auth
 * and size limits, and a one-element `SyncProfile` array holds the arrangements. A nonce key is
 * derived from the bundle and used to read a stored nonce from `SyncAnchorDatabase`. Each session
 * action is wrapped in a task and run on the `PFSEngineThreadExecutor` singleton, and the engine
 * `Result` is mapped to a small integer status for the caller. The parsed `Setting` and the
 * anchor/nonce database are shared by every path and are only read here, except for the database
 * deletes in `resetSessionData`.
 */
package com.teltaria.android.pfscsdk.impl;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.NextNonceId;
import com.teltaria.android.andred.jni.data.PropertyCondition;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.PropertyConditionVecVec;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.data.SortListRangeCondition;
import com.teltaria.android.andred.jni.data.SyncAnchor;
import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.data.arrangement.Arrangement;
import com.teltaria.android.andred.jni.data.arrangement.GetArrangement;
import com.teltaria.android.andred.jni.data.arrangement.PutArrangement;
import com.teltaria.android.andred.jni.data.arrangement.SearchArrangement;
import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.PropertyType;
import com.teltaria.android.andred.jni.enums.RecpatchType;
import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.ResultsItemSortOrder;
import com.teltaria.android.andred.jni.enums.SearchDirection;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.andred.jni.enums.SortDirection;
import com.teltaria.android.andred.jni.enums.StopType;
import com.teltaria.android.pfscsdk.ISessionManager;
import com.teltaria.android.pfscsdk.ISyncListener;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Data2Arrangement;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.StoreData;
import com.teltaria.android.pfscsdk.impl.data.SyncModeData;
import com.teltaria.android.pfscsdk.impl.data2.Argument;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentBool;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentDateTime;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentFloat;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentId;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentInt;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentLong;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentLuid;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentString;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentStringArray;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentTransmissionRetrievalLevel;
import com.teltaria.android.pfscsdk.impl.data2.ArgumentTransmissionRetrievalMode;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementBase;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementGet;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementPut;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementRef;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementSearch;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.DataTypeIdRef;
import com.teltaria.android.pfscsdk.impl.data2.EvalCondition;
import com.teltaria.android.pfscsdk.impl.data2.EvalConditionsList;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyBool;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyDateTime;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyFilePath;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyFloat;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyInt;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyLong;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyString;
import com.teltaria.android.pfscsdk.impl.data2.EvalPropertyStringArray;
import com.teltaria.android.pfscsdk.impl.data2.EvalSize;
import com.teltaria.android.pfscsdk.impl.data2.Level;
import com.teltaria.android.pfscsdk.impl.data2.MaxRecords;
import com.teltaria.android.pfscsdk.impl.data2.Mode;
import com.teltaria.android.pfscsdk.impl.data2.PivotOffset;
import com.teltaria.android.pfscsdk.impl.data2.RecViewRef;
import com.teltaria.android.pfscsdk.impl.data2.RecordFilter;
import com.teltaria.android.pfscsdk.impl.data2.RetrievalPolicy;
import com.teltaria.android.pfscsdk.impl.data2.SortListRange;
import com.teltaria.android.pfscsdk.impl.data2.SortOrders;
import com.teltaria.android.pfscsdk.impl.data2.StoreView;
import com.teltaria.android.pfscsdk.impl.data2.SyncMode;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.data2.TransmissionPolicy;
import com.teltaria.android.pfscsdk.impl.data2.TweakableParam;
import com.teltaria.android.pfscsdk.impl.data2.TweakableParamIdRef;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;
import com.teltaria.android.pfscsdk.impl.measure.TimeLogger;
import com.teltaria.android.pfscsdk.impl.task.CheckSessionTask;
import com.teltaria.android.pfscsdk.impl.task.ContinueSessionTask;
import com.teltaria.android.pfscsdk.impl.task.GetSessionProgressTask;
import com.teltaria.android.pfscsdk.impl.task.OverwriteDeviceIdTask;
import com.teltaria.android.pfscsdk.impl.task.PauseSessionTask;
import com.teltaria.android.pfscsdk.impl.task.RevertSuspendedTask;
import com.teltaria.android.pfscsdk.impl.task.StartSessionTask;
import com.teltaria.android.pfscsdk.impl.task.StopSessionTask;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Every public call answers with an int status rather than throwing. 0 is success. startSync
 * returns 2 whenever the request cannot be turned into a session. Other values come from the
 * engine result mappings in each method.
 */
public class SessionManager extends ISessionManager.Stub {
    public static final String TAG = "PFSCSDK";

    /**
     * Parsed configuration read by nearly every builder below, through its `setting` (sync modes,
     * arrangements, store views, data stores), `storeDataMap` and `syncParam` fields.
     */
    private final Setting setting;
    private final PFSyncService service;
    /**
     * Holds sync anchors and nonces keyed by store URI, sync-mode name and arrangement or nonce
     * key; read while building profiles and emptied by resetSessionData.
     */
    private final SyncAnchorDatabase database;
    /**
     * Notified after a session has started successfully; sendStartSync tolerates a null list.
     */
    private final List<StartSyncListener> listeners;

    /**
     * Bundle keys that isValidStartSyncBuldleKeys accepts without looking them up among the sync
     * mode's arguments. Compared with isIgnorableKey, this set also contains url, authType,
     * authUsername and authPassword, so those four are accepted here but still feed the nonce key.
     */
    private static final HashSet<String> IGNORE_STARTSYNC_KEYS = new HashSet<String>();
    static {
        String[] startSyncKeys = {
        "url", "authType", "authUsername", "authPassword",
                "respmsgTimeout", "maxRespmsgSize", "maxReqmsgSize", "maxAddCmdPerReqmsg",
                "maxDeleteCmdPerReqmsg", "maxReplaceCmdPerReqmsg", "maxRetrievingRecbodySize",
                "tweakable-param-id", "HTTP_HEADERS" };
        // Filled once when the class loads and only read afterwards.
        IGNORE_STARTSYNC_KEYS.addAll(Arrays.asList(startSyncKeys));
    }

    /**
     * Keeps the references as given; the listener list is iterated later on every successful
     * start.
     */
    public SessionManager(PFSyncService service, Setting setting, SyncAnchorDatabase database,
            List<StartSyncListener> listeners) {
        this.service = service;
        this.setting = setting;
        this.database = database;
        this.listeners = listeners;
    }

    /**
     * Same path as startSyncWithCallback, with no callback to register.
     */
    public int startSync(String syncMode, Bundle bundle) throws RemoteException {
        return startSyncWithCallbackInner(syncMode, bundle, null);
    }

    public int startSyncWithCallback(String syncMode, Bundle bundle, ISyncListener callback)
            throws RemoteException {
        return startSyncWithCallbackInner(syncMode, bundle, callback);
    }

    /**
     * Steps run in a fixed order, and each can end the call with 2: resolve the store, check the
     * bundle and its keys, build the SyncParam, derive the nonce key, build the profiles. Only
     * then is the engine asked to start. Only an engine result of 0 registers the callback, resets
     * per-session service state and notifies listeners.
     */
    private int startSyncWithCallbackInner(String syncMode, Bundle bundle, ISyncListener callback)
            throws RemoteException {
        TimeLogger.start();
        // The second argument of each LogUtility.leave call marks which exit was taken (0, 1, 5,
        // 2, 3 or 4 here), so a log line identifies the failing check.
        final int methodId = 65536;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        // Finds the store that declares this sync mode. A null syncMode matches no non-null key in
        // the scan, so it ends here with 2.
        Uri storeUri = getDatastoreUri(syncMode);
        if (storeUri == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 2;
        }
        // Must come before the key check, which iterates bundle.keySet().
        if (bundle == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 2;
        }

        // The first unknown key rejects the whole request; an empty bundle passes this check but
        // then fails in createSyncParam, which requires the username and password keys.
        if (!this.isValidStartSyncBuldleKeys(bundle, syncMode)) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 5);
            }
            return 2;
        }
        // Null when the url, auth type, username, password or tweakable parameter cannot be
        // resolved.
        SyncParam syncParam = createSyncParam(storeUri, syncMode, bundle);
        if (syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2);
            }
            return 2;
        }
        // Computed before the profiles because getSyncProfiles reads the stored nonce under this
        // key. The same key is later handed to the listeners. If MD5 or UTF-8 is unavailable it is
        // the empty string rather than an exception.
        String nonceKey = createNonceKey(bundle);
        SyncProfile[] syncProfiles = null;
        // A PFSEngineException raised while building arrangements, for example an unparsable date
        // condition, is logged and handled like a null profile array.
        try {
            syncProfiles = getSyncProfiles(storeUri, syncMode, bundle, nonceKey);
        } catch (PFSEngineException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, e);
            }
        }
        if (syncProfiles == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return 2;
        }

        // Runs the start task synchronously on the engine executor. The engine codes are then
        // mapped without interpretation here: 0 continues to the success path, two specific codes
        // become 8 and 7, one becomes 2, and anything else becomes 1.
        Result r = this.startSession(syncParam, syncProfiles);
        int retval = 1;
        switch (r.value) {
        case 0:
            // afterStartSessionSuccessProcess returns 0 in every case, so a started session
            // reports 0.
            retval = afterStartSessionSuccessProcess(syncMode, bundle, storeUri, nonceKey, callback);
            break;

        case -2147418111:
            retval = 2;
            break;

        case -2147287038:
            retval = 8;
            break;

        case -2147287037:
            retval = 7;
            break;

        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4,
                    Integer.toString(retval));
        }
        return retval;
    }

    /**
     * Swallows the two checked digest exceptions and returns the empty string in their place, so
     * startSync never fails because of the nonce key.
     */
    private String createNonceKey(Bundle bundle) {
        String retval = "";
        try {
            retval = this.createNonceKey2(bundle);

        } catch (NoSuchAlgorithmException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "exception occurs but ignored", e);
            }
        } catch (UnsupportedEncodingException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "exception occurs but ignored", e);
            }
        }

        return retval;
    }

    /**
     * The keys are copied into a TreeSet, so the same bundle contents always give the same text
     * whatever order Bundle iterates in. Example: {authType:2, authUsername:"u",
     * respmsgTimeout:30} gives "[authType:2][authUsername:u]". respmsgTimeout is dropped as
     * ignorable, and the text is hashed to 32 uppercase hex digits.
     */
    private String createNonceKey2(Bundle bundle) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        SortedSet<String> keySet = new TreeSet<String>(bundle.keySet());
        StringBuilder builder = new StringBuilder();
        for (String key : keySet) {
            // Null means the key is ignorable or its value is not a String (Bundle.getString
            // returns null for other types), and such keys are left out of the text.
            String value = this.getNonceKeyCompositionValue(bundle, key);
            if (value != null) {
                this.appendNonceKeyValue(builder, key, value);
            }
        }
        String nonceText = builder.toString();
        String retval = this.generateMD5Str(nonceText);
        return retval;
    }

    /**
     * Chooses the text that represents one key in the nonce. authType is read as an int and
     * printed in decimal, so a missing or non-int value contributes "0". url keeps only the part
     * before the first '?', so "a?x=1" and "a?x=2" give the same key. Tuning keys give null.
     */
    private String getNonceKeyCompositionValue(Bundle bundle, String key) {
        String retval = null;
        if (this.isIgnorableKey(key)) {
            retval = null;

        } else if (Utility.equalsString(key, "authType")) {
            int value = bundle.getInt(key);
            retval = Integer.toString(value);

        } else if (Utility.equalsString(key, "url")) {
            String value = bundle.getString(key);
            retval = (value == null) ? null : value.split("\\?")[0];

        } else {
            retval = bundle.getString(key);
        }
        return retval;
    }

    /**
     * Brackets and the colon delimit each pair, so that the key-value boundaries of neighbouring
     * pairs are marked in the hashed text.
     */
    private void appendNonceKeyValue(StringBuilder builder, String key, String value) {
        builder.append('[');
        builder.append(key);
        builder.append(':');
        builder.append(value);
        builder.append(']');
    }

    /**
     * Hex-encodes the 16-byte MD5 digest of the UTF-8 text as 32 uppercase characters, high nibble
     * first; byte 0x3C becomes "3C".
     */
    private String generateMD5Str(String str) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        final char[] DIGIT = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
                'D', 'E', 'F' };

        // The digest depends on these bytes, so the charset must stay fixed or stored nonces will
        // no longer be found under their old keys.
        byte[] array = str.getBytes("utf-8");
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] md5array = digest.digest(array);
        StringBuffer buffer = new StringBuffer();
        for (byte b : md5array) {
            int lower = b & 0x0f;
            // The mask after the shift is needed because b is sign-extended to int. For b = (byte)
            // 0xF0 (-16), b >>> 4 is 0x0FFFFFFF, and masking leaves 15, giving 'F' instead of an
            // index out of range.
            int upper = b >>> 4 & 0x0f;
            buffer.append(DIGIT[upper]);
            buffer.append(DIGIT[lower]);
        }
        String retval = buffer.toString();
        return retval;
    }

    /**
     * Keys whose values only tune message limits; leaving them out means changing a timeout or
     * size does not change the nonce key. The list matches IGNORE_STARTSYNC_KEYS minus url,
     * authType, authUsername and authPassword.
     */
    private boolean isIgnorableKey(String key) {
        boolean retval = false;
        if (Utility.equalsString(key, "respmsgTimeout")) {
            retval = true;

        } else if (Utility.equalsString(key, "maxRespmsgSize")) {
            retval = true;

        } else if (Utility.equalsString(key, "maxReqmsgSize")) {
            retval = true;

        } else if (Utility.equalsString(key, "maxAddCmdPerReqmsg")) {
            retval = true;

        } else if (Utility.equalsString(key, "maxDeleteCmdPerReqmsg")) {
            retval = true;

        } else if (Utility.equalsString(key, "maxReplaceCmdPerReqmsg")) {
            retval = true;

        } else if (Utility.equalsString(key, "maxRetrievingRecbodySize")) {
            retval = true;

        } else if (Utility.equalsString(key, "tweakable-param-id")) {
            retval = true;

        } else if (Utility.equalsString(key, "HTTP_HEADERS")) {
            retval = true;

        } else {
            // nothing
        }
        return retval;
    }

    /**
     * Runs only after the engine accepted the start. The callback is registered and the resolver,
     * record-IO, progress and transport state is cleared for this store before listeners are
     * notified, so listeners see the reset state.
     */
    private int afterStartSessionSuccessProcess(String syncMode, Bundle bundle, Uri storeUri,
            String nonceKey, ISyncListener callback) {
        int retval = 0;
        service.getSessionListener().registerSyncListener(callback);
        service.getRechdrRecbodyResolver().catchStartSync();
        service.getRecordIOProvider().clearNotifyingInformation();
        // Progress candidates are cleared only for the store being synced, not for other stores.
        service.getProgressResolver().deleteAllCandidates(storeUri);
        service.getTransportProvider().catchStartSync(bundle);
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        // Both executor flags are plain fields on the shared singleton and are reset to false on
        // each successful start.
        exec.isStoppedAutomatically = false;
        exec.isPausedAutomatically = false;
        sendStartSync(storeUri, syncMode, bundle, nonceKey);
        return retval;
    }

    /**
     * Each key must be one of: an entry of IGNORE_STARTSYNC_KEYS, an argument id of the sync mode,
     * or "refName/argId" where refName names one of the mode's arrangement refs and argId is one
     * of that ref's arguments. For example "search1/limit" passes only if ref "search1" declares
     * "limit".
     */
    private boolean isValidStartSyncBuldleKeys(Bundle bundle, final String syncMode) {
        SyncMode mode = Utility.getSyncMode(setting.setting.syncModes, syncMode);
        boolean retval = true;
        for (String key : bundle.keySet()) {
            if (IGNORE_STARTSYNC_KEYS.contains(key)) {
                continue;
            }
            Argument arg = Utility.getArgument(mode.arguments, null, key);
            if (arg != null) {
                continue;
            }
            // split drops trailing empty strings, so "a/" gives one part and fails, as do "a" and
            // "a/b/c"; only exactly one slash with text on both sides passes.
            String[] refAndId = key.split("/");
            if (refAndId == null || refAndId.length != 2) {
                retval = false;
                break;
            }

            ArrangementRef ref = Utility.getArrangementRefByName(mode.arrangementRefs, refAndId[0]);
            if (ref == null) {
                retval = false;
                break;
            }

            arg = Utility.getArgument(ref.arguments, null, refAndId[1]);
            if (arg == null) {
                retval = false;
                break;
            }
        }

        return retval;
    }

    /**
     * The break leaves only the inner loop, so scanning continues over later stores. If two stores
     * declare the same mode name, the one met last in map iteration order is returned.
     */
    private Uri getDatastoreUri(String syncMode) {
        Uri retval = null;
        for (Map.Entry<Uri, StoreData> entry : setting.storeDataMap.entrySet()) {
            for (String key : entry.getValue().syncModeMap.keySet()) {
                if (key.equals(syncMode)) {
                    retval = entry.getKey();
                    break;
                }
            }
        }

        return retval;
    }

    /**
     * Tells each listener, in list order and on the calling thread, which store and mode started
     * and under which nonce key.
     */
    private void sendStartSync(Uri storeUri, String syncMode, Bundle bundle, String nonceKey) {
        final int logId = 65573;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        // A null mode is replaced by the store's default mode name, so listeners always receive a
        // concrete name.
        if (syncMode == null) {
            StoreData storeData = Utility.getStoreDataFromUri(storeUri, setting);
            syncMode = storeData.defaultSyncModeData.name;
        }

        if (listeners != null) {
            for (StartSyncListener l : listeners) {
                l.catchStartSync(storeUri, syncMode, bundle, nonceKey);
            }
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
    }

    /**
     * Requires a bundle (null gives 2). "force" defaults to false and selects pause type 1 when
     * true, 0 otherwise. Engine 0 maps to 0, one specific code to 5, and anything else to 1.
     */
    public int pauseSync(Uri storeUri, Bundle bundle) throws RemoteException {
        final int methodId = 65539;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (bundle == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 2;
        }
        boolean force = bundle.getBoolean("force", false);
        PauseType type = new PauseType();
        if (force) {
            type.value = 1;
        } else {
            type.value = 0;
        }
        Result r = pauseSession(type);
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            break;

        case -2147287039:
            retval = 5;
            break;

        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 1);
        }
        return retval;
    }

    /**
     * Maps the engine result the same way as pauseSync, except that one more engine code becomes
     * 8.
     */
    public int resumeSync(Uri storeUri, Bundle bundle) throws RemoteException {
        TimeLogger.start();
        final int methodId = 65537;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        Result r = this.continueSession();
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            break;

        case -2147287039:
            retval = 5;
            break;

        case -2147287038:
            retval = 8;
            break;

        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 0);
        }
        return retval;
    }

    /**
     * Requires a bundle (null gives 2). A forced stop uses stop type 2 instead of 1 and first
     * interrupts the transport's HTTP connection. That happens before stopSession, which waits for
     * the engine task to finish.
     */
    public int stopSync(Uri storeUri, Bundle bundle) throws RemoteException {
        final int methodId = 65538;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (bundle == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 2;
        }

        boolean force = bundle.getBoolean("force", false);
        StopType type = new StopType();
        if (force) {
            type.value = 2;
        } else {
            type.value = 1;
        }
        if (force) {
            TransportProviderImpl provider = service.getTransportProvider();
            provider.interruptHttpConnection();
        }
        Result r = stopSession(type);
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            break;

        case -2147287039:
            retval = 5;
            break;

        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 1);
        }
        return retval;
    }

    /**
     * Returns -102 when the engine cannot be reached, no session exists (state 0) or progress
     * cannot be read. Otherwise it returns a truncated percentage, negated for a paused session
     * (state 2).
     */
    public int getSyncSessionStatus(Uri storeUri) throws RemoteException {
        final int methodId = 65540;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        int notFound = -102;
        SessionState state = new SessionState();
        // checkSession and getSessionProgress use executeOnThisThread, whereas start, pause,
        // resume and stop go through executeSynchronously.
        Result r = checkSession(state);
        if (r.value != 0) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0, r.toString());
            }
            return notFound;
        }

        if (state.value == 0) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return notFound;
        }
        SessionProgress p = new SessionProgress();
        r = getSessionProgress(p);
        if (r.value != 0) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2, r.toString());
            }
            return notFound;
        }

        // Whole stages plus the fraction of the current stage. With stageMax 4, stageCount 1,
        // stepMax 10 and stepCount 5, this is 0.25 + 5/40 = 0.375, giving 37. With stageMax 0 the
        // float division yields NaN or infinity instead of throwing, and the int cast turns these
        // into 0 or Integer.MAX_VALUE.
        int retval = (int) (100.0 * (p.stageCount / (float) p.stageMax + p.stepCount
                / (float) (p.stepMax * p.stageMax)));
        // a paused session is reported as a negative value
        if (state.value == 2) {
            // Adding 1 before negating keeps a paused session at 0% (-1) apart from a running one
            // at 0% (0); paused at 37% becomes -38.
            retval = (retval + 1) * -1;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 3);
        }
        return retval;
    }

    /**
     * Shared shape of the session wrappers: a missing executor, a missing engine, a thrown
     * PFSEngineException and a null result all collapse into the same failure Result. Callers
     * therefore only switch on r.value and never see an exception.
     */
    private Result startSession(SyncParam syncParam, SyncProfile[] syncProfiles) {
        final int methodId = 65543;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        // A session controller is taken from the engine for each task rather than cached in this
        // class.
        StartSessionTask task = new StartSessionTask(exec.pfsEngine.getSessionController(),
                syncParam, syncProfiles);

        Result r = null;
        try {
            r = exec.executeSynchronously(task);

        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2,
                        Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4);
        }
        return r;
    }

    /**
     * Same wrapper shape as startSession, running a PauseSessionTask of the given type.
     */
    private Result pauseSession(PauseType type) {
        final int methodId = 65544;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }

        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        PauseSessionTask task = new PauseSessionTask(exec.pfsEngine.getSessionController(), type);

        Result r = null;
        try {
            r = exec.executeSynchronously(task);

        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2,
                        Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4);
        }
        return r;
    }

    /**
     * Same wrapper shape as startSession; the continue task is not run directly but through a
     * RevertSuspendedTask built around it.
     */
    private Result continueSession() {
        final int methodId = 65545;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }

        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        ContinueSessionTask task = new ContinueSessionTask(exec.pfsEngine.getSessionController());

        RevertSuspendedTask revertTask = new RevertSuspendedTask(task);
        Result r = null;
        try {
            r = exec.executeSynchronously(revertTask);

        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2,
                        Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4);
        }
        return r;
    }

    /**
     * Same wrapper shape as startSession, running a StopSessionTask of the given type.
     */
    private Result stopSession(StopType type) {
        final int methodId = 65552;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }

        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        StopSessionTask task = new StopSessionTask(exec.pfsEngine.getSessionController(), type);

        Result r = null;
        try {
            r = exec.executeSynchronously(task);

        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2,
                        Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4);
        }
        return r;
    }

    /**
     * Same failure collapsing as startSession. The task writes the session state into the caller's
     * SessionState object, which is only meaningful when the returned value is 0.
     */
    private Result checkSession(SessionState sessionState) {
        final int methodId = 65553;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }

        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        CheckSessionTask task = new CheckSessionTask(exec.pfsEngine.getSessionController(),
                sessionState);

        Result r = null;
        try {
            r = exec.executeOnThisThread(task);

        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2,
                        Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4);
        }
        return r;
    }

    /**
     * Same as checkSession; the task fills the caller's SessionProgress object.
     */
    private Result getSessionProgress(SessionProgress sessionProgress) {
        final int methodId = 65554;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }

        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        GetSessionProgressTask task = new GetSessionProgressTask(exec.pfsEngine
                .getSessionController(), sessionProgress);

        Result r = null;
        try {
            r = exec.executeOnThisThread(task);

        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2,
                        Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 4);
        }
        return r;
    }

    /**
     * Taken when the bundle holds "tweakable-param-id". Username and password keys must exist, and
     * the auth type comes from the tweakable parameter's string form. The url comes from the
     * bundle or else the configured server url. All limits come from the tweakable parameter, so
     * bundle limit keys such as respmsgTimeout are not read on this path.
     */
    private SyncParam createSyncParam(Bundle bundle, TweakableParamIdRef paramRef, SyncMode mode) {

        final int logId = 65579;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (!isValidCreateSyncParam(bundle)) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -1);
            }
            return null;
        }
        // With a null ref this resolves to null, and determineTweakableParam then picks the first
        // configured tweakable parameter.
        String tpId = determineTweakableParamIdRef(paramRef, mode, bundle);
        TweakableParam tweakableParam = determineTweakableParam(tpId);
        if (tweakableParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -2);
            }
            return null;
        }

        SyncParam retval = new SyncParam();
        // The fallback here is setting.setting.syncParam.server.url, a different field from the
        // one getUrlFromSetting reads on the other path.
        retval.url = this.getServerUrl(bundle);
        retval.authType = this.determineAuthType(tweakableParam.authType);
        retval.authUsername = bundle.getString("authUsername");
        retval.authPassword = bundle.getString("authPassword");

        retval.defaultTweakableParam = this.createTweakableParam(tweakableParam);
        if (LogUtility.isLoggable()) {
            // retval is freshly constructed, so this always logs "true".
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * Only checks that the keys are present; a non-String value still passes and later becomes a
     * null username or password.
     */
    private boolean isValidCreateSyncParam(Bundle bundle) {
        final int logId = 65580;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (bundle == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -1);
            }
            return false;
        }

        if (!bundle.containsKey("authUsername")) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -2);
            }
            return false;
        }

        if (!bundle.containsKey("authPassword")) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -3);
            }
            return false;
        }

        return true;
    }

    /**
     * A null id selects the first configured entry (List.get(0) throws on an empty list), and an
     * unknown id gives null. A match also sets the service's current compression, so this is not a
     * pure lookup.
     */
    private TweakableParam determineTweakableParam(String id) {
        SyncSetting setting = this.setting.setting;
        TweakableParam retval = null;
        if (id != null) {
            for (TweakableParam tp : setting.syncParam.tweakableParams) {
                if (tp.id.equals(id)) {
                    retval = tp;
                    break;
                }
            }

        } else {
            retval = setting.syncParam.tweakableParams.get(0);
        }
        if (retval != null) {
            service.setCurrentCompression(retval.compression);
        }
        return retval;
    }

    /**
     * Maps the configured auth name to the engine code: "raw" and "basic" give 0, "md5" gives 1,
     * and anything else, including null, logs a warning and gives 0.
     */
    private int determineAuthType(String authType) {
        final int RAW_DIGEST_AUTHTYPE = 0;
        final int BASIC_AUTHTYPE = 0;
        final int MD5_DIGEST_AUTHTYPE = 1;

        int retval = RAW_DIGEST_AUTHTYPE;
        if ("raw".equals(authType)) {
            retval = RAW_DIGEST_AUTHTYPE;

        } else if ("basic".equals(authType)) {
            retval = BASIC_AUTHTYPE;

        } else if ("md5".equals(authType)) {
            retval = MD5_DIGEST_AUTHTYPE;

        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("unknown authType: %s", authType));
            }
        }

        return retval;
    }

    /**
     * A bundle url, when present as a String, wins over the configured server url.
     */
    private String getServerUrl(Bundle bundle) {
        String retval = bundle.getString("url");
        if (retval == null) {
            retval = setting.setting.syncParam.server.url;
        }

        return retval;
    }

    /**
     * Copies the configured limits into the engine's type; maxMsgSize feeds both the request and
     * the response size limits.
     */
    private com.teltaria.android.andred.jni.data.TweakableParam createTweakableParam(
            TweakableParam tweakableParam) {
        com.teltaria.android.andred.jni.data.TweakableParam retval = new com.teltaria.android.andred.jni.data.TweakableParam();
        retval.respmsgTimeout = tweakableParam.serverTimeout;
        retval.maxRespmsgSize = tweakableParam.maxMsgSize;
        retval.maxReqmsgSize = tweakableParam.maxMsgSize;
        retval.maxAddCmdPerReqmsg = tweakableParam.maxCmdPerMsg.add;
        retval.maxDeleteCmdPerReqmsg = tweakableParam.maxCmdPerMsg.delete;
        retval.maxReplaceCmdPerReqmsg = tweakableParam.maxCmdPerMsg.replace;
        retval.maxRetrievingRecbodySize = tweakableParam.maxObjSize;
        return retval;
    }

    /**
     * Main builder. Apart from the "tweakable-param-id" shortcut, each limit is resolved in the
     * order bundle key, matched tweakable parameter, global setting. For example, a bundle
     * respmsgTimeout of 60 wins. Without that key, a tweakable serverTimeout of 30 is used.
     */
    private SyncParam createSyncParam(Uri storeUri, String syncMode, Bundle bundle) {
        // parameter check
        final int logId = 65541;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 0);
            }
            return null;
        }

        if (bundle == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 1);
            }
            return null;
        }

        // The mode comes from setting.setting.syncModes by name, while the store was found through
        // storeDataMap, so both must declare the mode.
        SyncMode mode = Utility.getSyncMode(setting.setting.syncModes, syncMode);

        // Did the bundle contain "tweakable-param-id"?
        if (bundle.containsKey("tweakable-param-id")) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 7);
            }
            // The presence of the key only selects this path; the id itself is still resolved
            // through the mode's tweakableParamIdRef.
            return this.createSyncParam(bundle, mode.tweakableParamIdRef, mode);

        }
        String idRef = determineTweakableParamIdRef(mode.tweakableParamIdRef, mode, bundle);
        TweakableParam tweakableParam = determineTweakableParam(idRef);
        // A resolved id that matches no configured tweakable parameter fails the whole start
        // rather than silently using defaults.
        if (tweakableParam == null && idRef != null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 8);
            }
            return null;
        }

        // url
        String url = null;
        url = bundle.getString("url");
        if (url == null) {
            // Falls back to setting.syncParam.url; if that is null as well, the start fails.
            url = getUrlFromSetting(storeUri);
            if (url == null) {
                if (LogUtility.isLoggable()) {
                    LogUtility.leave(logId, 2);
                }
                return null;
            }
        }

        // auth type
        int type = 0;
        // getInt returns 0 when the value is not an int, which then maps like an explicit 0.
        if (bundle.containsKey("authType")) {
            type = bundle.getInt("authType");
        } else {
            type = getAuthTypeFromSetting(storeUri);
        }
        int authType = 0;
        // The bundle/setting numbering differs from the engine's: 0 and 1 become 0, 2 becomes 1,
        // and any other value makes the whole SyncParam null. For example, authType 2 in the
        // bundle reaches the engine as 1.
        switch (type) {
        case 0:
            authType = 0;
            break;

        case 1:
            authType = 0;
            break;

        case 2:
            authType = 1;
            break;

        default:
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 3);
            }
            return null;
        }

        // username
        String authUsername = bundle.getString("authUsername");
        // Username and password must be String values; a key holding another type reads as null
        // and fails here.
        if (authUsername == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 4);
            }
            return null;
        }

        // password
        String authPassword = bundle.getString("authPassword");
        if (authPassword == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 5);
            }
            return null;
        }

        // respmsgTimeout
        int respmsgTimeout = 0;
        // Bundle.getInt returns 0 for a value of another type, so a String "60" under this key
        // yields a timeout of 0 rather than falling back. The same holds for each limit below.
        if (bundle.containsKey("respmsgTimeout")) {
            respmsgTimeout = bundle.getInt("respmsgTimeout");

        } else if (tweakableParam != null) {
            respmsgTimeout = tweakableParam.serverTimeout;

        } else {
            respmsgTimeout = getRespmsgTimeoutFromSetting(storeUri);
        }

        // maxRespmsgSize
        int maxRespmsgSize = 0;
        if (bundle.containsKey("maxRespmsgSize")) {
            maxRespmsgSize = bundle.getInt("maxRespmsgSize");

        } else if (tweakableParam != null) {
            // As in createTweakableParam, one configured maxMsgSize serves as both the response
            // and request limit.
            maxRespmsgSize = tweakableParam.maxMsgSize;

        } else {
            maxRespmsgSize = getMaxRespmsgSizeFromSetting(storeUri);
        }

        // maxReqmsgSize
        int maxReqmsgSize = 0;
        if (bundle.containsKey("maxReqmsgSize")) {
            maxReqmsgSize = bundle.getInt("maxReqmsgSize");

        } else if (tweakableParam != null) {
            maxReqmsgSize = tweakableParam.maxMsgSize;

        } else {
            maxReqmsgSize = getMaxReqmsgSizeFromSetting(storeUri);
        }

        // maxAddCmdPerReqmsg
        int maxAddCmdPerReqmsg = 0;
        if (bundle.containsKey("maxAddCmdPerReqmsg")) {
            maxAddCmdPerReqmsg = bundle.getInt("maxAddCmdPerReqmsg");

        } else if (tweakableParam != null) {
            maxAddCmdPerReqmsg = tweakableParam.maxCmdPerMsg.add;

        } else {
            maxAddCmdPerReqmsg = getMaxAddCmdPerReqmsgFromSetting(storeUri);
        }

        // maxDeleteCmdPerReqmsg
        int maxDeleteCmdPerReqmsg = 0;
        if (bundle.containsKey("maxDeleteCmdPerReqmsg")) {
            maxDeleteCmdPerReqmsg = bundle.getInt("maxDeleteCmdPerReqmsg");

        } else if (tweakableParam != null) {
            maxDeleteCmdPerReqmsg = tweakableParam.maxCmdPerMsg.delete;

        } else {
            maxDeleteCmdPerReqmsg = getMaxDeleteCmdPerReqmsgFromSetting(storeUri);
        }

        // maxReplaceCmdPerReqmsg
        int maxReplaceCmdPerReqmsg = 0;
        if (bundle.containsKey("maxReplaceCmdPerReqmsg")) {
            maxReplaceCmdPerReqmsg = bundle.getInt("maxReplaceCmdPerReqmsg");

        } else if (tweakableParam != null) {
            maxReplaceCmdPerReqmsg = tweakableParam.maxCmdPerMsg.replace;

        } else {
            maxReplaceCmdPerReqmsg = getMaxReplaceCmdPerReqmsgFromSetting(storeUri);
        }

        // maxRetrievingRecbodySize
        int maxRetrievingRecbodySize = 0;
        if (bundle.containsKey("maxRetrievingRecbodySize")) {
            maxRetrievingRecbodySize = bundle.getInt("maxRetrievingRecbodySize");

        } else if (tweakableParam != null) {
            maxRetrievingRecbodySize = tweakableParam.maxObjSize;

        } else {
            maxRetrievingRecbodySize = getMaxRetrievingRecbodySizeFromSetting(storeUri);
        }

        SyncParam param = new SyncParam();
        param.url = url;
        param.authType = authType;
        param.authUsername = authUsername;
        param.authPassword = authPassword;

        // Only the fields of defaultTweakableParam are assigned here, so the object must already
        // exist on a new SyncParam.
        param.defaultTweakableParam.respmsgTimeout = respmsgTimeout;
        param.defaultTweakableParam.maxRespmsgSize = maxRespmsgSize;
        param.defaultTweakableParam.maxReqmsgSize = maxReqmsgSize;
        param.defaultTweakableParam.maxAddCmdPerReqmsg = maxAddCmdPerReqmsg;
        param.defaultTweakableParam.maxDeleteCmdPerReqmsg = maxDeleteCmdPerReqmsg;
        param.defaultTweakableParam.maxReplaceCmdPerReqmsg = maxReplaceCmdPerReqmsg;
        param.defaultTweakableParam.maxRetrievingRecbodySize = maxRetrievingRecbodySize;

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 6);
        }
        return param;
    }

    /**
     * A literal text wins. Otherwise the bundle value under argumentIdRef is used, or, when the
     * bundle lacks that key, the default text of the matching argument declared on the mode. Null
     * means no ref or no matching argument.
     */
    private String determineTweakableParamIdRef(TweakableParamIdRef idRef, SyncMode mode,
            Bundle bundle) {
        if (idRef == null) {
            return null;
        }

        if (idRef.text != null) {
            return idRef.text;
        }

        String retval = null;
        // Only the sync mode's own arguments are searched, not those of any arrangement ref.
        if (!bundle.containsKey(idRef.argumentIdRef)) {
            for (Argument arg : mode.arguments) {
                if (arg.id.equals(idRef.argumentIdRef)) {
                    retval = arg.text;
                    break;
                }
            }

        } else {
            retval = bundle.getString(idRef.argumentIdRef);
        }

        return retval;
    }

    /**
     * Returns the globally configured url or null; a null here makes createSyncParam fail.
     */
    private String getUrlFromSetting(Uri storeUri) {
        final int methodId = 65571;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return null;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return null;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.url;
    }

    /**
     * Returns the configured integer auth type, in the same numbering as the bundle's authType
     * key, or 0 when no setting is present.
     */
    private int getAuthTypeFromSetting(Uri storeUri) {
        final int methodId = 65555;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.authType;
    }

    /**
     * Global fallback timeout; 0 is returned, and then sent to the engine, when the setting or its
     * syncParam is missing. The helpers below follow the same rule.
     */
    private int getRespmsgTimeoutFromSetting(Uri storeUri) {
        final int methodId = 65558;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.serverTimeout;
    }

    /**
     * Reads the same maxMsgSize field as getMaxReqmsgSizeFromSetting, so both limits share one
     * configured value.
     */
    private int getMaxRespmsgSizeFromSetting(Uri storeUri) {
        final int methodId = 65559;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.maxMsgSize;
    }

    private int getMaxReqmsgSizeFromSetting(Uri storeUri) {
        final int methodId = 65560;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.maxMsgSize;
    }

    /**
     * Per-message command limit for adds; delete and replace limits below come from their own
     * fields.
     */
    private int getMaxAddCmdPerReqmsgFromSetting(Uri storeUri) {
        final int methodId = 65561;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.maxAddCmdPerMsg;
    }

    private int getMaxDeleteCmdPerReqmsgFromSetting(Uri storeUri) {
        final int methodId = 65568;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.maxDeleteCmdPerMsg;
    }

    private int getMaxReplaceCmdPerReqmsgFromSetting(Uri storeUri) {
        final int methodId = 65569;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.maxReplaceCmdPerMsg;
    }

    /**
     * Global fallback for the largest record body the engine may retrieve, read from maxObjSize.
     */
    private int getMaxRetrievingRecbodySizeFromSetting(Uri storeUri) {
        final int methodId = 65570;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }
        if (setting == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return 0;
        }
        if (setting.syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return 0;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return setting.syncParam.maxObjSize;
    }

    /**
     * Builds exactly one profile. The store is found by URI and the mode by name, or the default
     * mode when the name is null; either lookup failing gives null. The stored nonce is attached
     * only when the database has one for this store, mode and nonce key.
     */
    private SyncProfile[] getSyncProfiles(Uri storeUri, String syncMode, Bundle bundle,
            String nonceKey) throws PFSEngineException {
        final int methodId = 65542;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return null;
        }
        StoreData storeData = Utility.getStoreDataFromUri(storeUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return null;
        }

        SyncModeData modeData = null;
        if (syncMode == null) {
            modeData = storeData.defaultSyncModeData;

        } else {
            modeData = storeData.syncModeMap.get(syncMode);
        }
        if (modeData == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 2);
            }
            return null;
        }

        // Looked up with syncMode as passed, which may be null, not with the resolved default
        // mode's name. A changed nonce-relevant bundle value gives a new key and so no stored
        // nonce.
        NextNonceId nonceId = this.database.readNonce(storeUri, syncMode, nonceKey);
        SyncProfile profile = new SyncProfile();
        profile.storeId = storeData.id;
        // Record-patch type and both resolve types are fixed per mode rather than taken from the
        // bundle.
        profile.recpatchType = new RecpatchType(0);
        profile.defaultResolveCollisionType = new ResolveCollisionType(
                modeData.resolveCollisionData.defaultResolveCollisionType);
        profile.defaultResolveDuplicationType = new ResolveDuplicationType(
                modeData.resolveDuplicationData.resolveDuplicationType);
        // May be null when the mode data has no arrangement list.
        profile.arrangements = convertArrangement(storeUri, modeData, bundle);
        if (nonceId != null) {
            profile.nonceId = nonceId;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 3);
        }
        return new SyncProfile[] { profile };
    }

    /**
     * Converts the mode's arrangements in order. Type 1 becomes the fixed auth search arrangement
     * and type 2 is converted from the configuration. Null items, other types and conversions that
     * return null are dropped, so the result can be shorter than the source list or empty.
     */
    private Arrangement[] convertArrangement(Uri storeUri, SyncModeData modeData, Bundle bundle)
            throws PFSEngineException {
        final int methodId = 65556;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }

        if (modeData == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return null;
        }

        if (modeData.arrangements == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return null;
        }
        List<Arrangement> arrs = new ArrayList<Arrangement>();
        for (com.teltaria.android.pfscsdk.impl.data.Arrangement item : modeData.arrangements) {
            if (item == null) {
                continue;
            }
            Arrangement arrangement = null;
            switch (item.getArrangementType()) {
            case 1:
                arrangement = this.convertAuthArrangement(storeUri);
                break;

            case 2:
                // Type 2 items are assumed to be Data2Arrangement instances; the cast fails for
                // any other class.
                Data2Arrangement wrap = (Data2Arrangement) item;
                arrangement = this.convertData2Arrangement(storeUri, modeData, bundle,
                        wrap.arrangement, wrap.ref);
                break;

            default:
                // nothing
                break;
            }
            if (arrangement != null) {
                arrs.add(arrangement);
            }
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }
        return arrs.toArray(new Arrangement[0]);
    }

    /**
     * Returns a search arrangement built entirely from constants, independent of the store, bundle
     * and database, with its property filter explicitly null.
     */
    private Arrangement convertAuthArrangement(Uri storeUri) {
        final int logId = 65576;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        SyncAnchor anchor = new SyncAnchor();
        anchor.baseRetrievalCondition = "-1";

        SearchArrangement retval = new SearchArrangement();
        retval.anchor = anchor;
        retval.propertyFilter = null;
        retval.useInstantTransmittingOnly = false;
        retval.direction = new SearchDirection(0);
        retval.retrievalMode = new ArrangementMode(3);
        retval.transmissionMode = new ArrangementMode(1);
        retval.sortOrder.value = 0;
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        return retval;
    }

    /**
     * Matches on the exact runtime class with ==, so a subclass of ArrangementGet, ArrangementPut
     * or ArrangementSearch falls through to the warning and yields null.
     */
    private Arrangement convertData2Arrangement(Uri storeUri, SyncModeData modeData,
            Bundle bundle, ArrangementBase arrangement, ArrangementRef ref)
            throws PFSEngineException {
        final int logId = 65577;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        Arrangement retval = null;
        Class<?> clazz = arrangement.getClass();
        if (ArrangementGet.class == clazz) {
            retval = convertArrangementGet(storeUri, modeData, bundle, (ArrangementGet) arrangement,
                    ref);

        } else if (ArrangementPut.class == clazz) {
            retval = convertArrangementPut(storeUri, modeData, bundle, (ArrangementPut) arrangement,
                    ref);

        } else if (ArrangementSearch.class == clazz) {
            retval = this.convertArrangementSearch(storeUri, modeData, bundle,
                    (ArrangementSearch) arrangement, ref);

        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("unknown arrangement: %s", clazz.getSimpleName()));
            }
            retval = null;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval != null), clazz
                    .getSimpleName());
        }

        return retval;
    }

    /**
     * Resolves the retrieval mode and level and the transmission mode, possibly from bundle
     * arguments. It reads the anchor unless the level is "none" and derives direction and modes.
     * The store view's filter is used, or a data-type filter as fallback. The result is discarded
     * when no direction could be derived.
     */
    private Arrangement convertArrangementSearch(Uri storeUri, SyncModeData modeData,
            Bundle bundle, ArrangementSearch arrangement, ArrangementRef ref)
            throws PFSEngineException {
        final int logId = 65581;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        SearchArrangement retval = new SearchArrangement();
        SyncMode syncMode = Utility.getSyncMode(setting.setting.syncModes, modeData.name);

        String retrievalMode = this.determineMode(arrangement.retrievalPolicy.mode, ref,
                syncMode.arguments, bundle);
        String retrievalLevel = this.determineLevel(arrangement.retrievalPolicy.level, ref,
                syncMode.arguments, bundle);
        String transmissionMode = this.determineMode(arrangement.transmissionPolicy.mode, ref,
                syncMode.arguments, bundle);

        // "none".equals(null) is false, so a null level still reads the anchor.
        if (!"none".equals(retrievalLevel)) {
            retval.anchor = readAnchor(storeUri, modeData.name, arrangement);
        }
        // Direction is computed from the policies' literal mode text, not from the
        // argument-resolved values above.
        retval.direction = determineSearchDirection(arrangement);
        retval.retrievalMode = determineRetrievalArrangementMode(arrangement.retrievalPolicy,
                retrievalMode);
        retval.transmissionMode = determineTransmissionArrangementMode(arrangement.transmissionPolicy,
                transmissionMode);
        retval.sortOrder = new ResultsItemSortOrder(1);
        retval.propertyFilter = createPropertyFilter(syncMode, arrangement, ref, bundle);
        retval.useInstantTransmittingOnly = false;

        if (retval.propertyFilter == null) {
            // Only the first record view of the transmission policy picks the data type for the
            // fallback filter.
            RecViewRef recViewRef = arrangement.transmissionPolicy.recViewRefs.get(0);
            retval.propertyFilter = createDataTypePropertyFilter(recViewRef.dataTypeIdRef);
        }
        if (!this.isValidSearchArrangement(retval)) {
            retval = null;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * With an anchor store id, the anchor is read with a null mode name and that id, so every
     * arrangement naming the same id shares one anchor. Otherwise it is scoped to this mode and
     * arrangement. deleteSharedSyncAnchors clears those shared ids.
     */
    private SyncAnchor readAnchor(Uri storeUri, String syncMode, ArrangementSearch arrangement) {
        String syncModeName = null;
        String arrangementId = null;
        if (arrangement.anchorStoreIdRef != null && arrangement.anchorStoreIdRef.id != null) {
            syncModeName = null;
            arrangementId = arrangement.anchorStoreIdRef.id;

        } else {
            syncModeName = syncMode;
            arrangementId = arrangement.id;
        }

        SyncAnchor retval = database.read(storeUri, syncModeName, arrangementId);
        return retval;
    }

    /**
     * Builds a filter of one inner vector holding one EQ condition on property index -3 of the
     * data type. The compared value is the "__MIN__" sentinel with type code 4, the code also used
     * for string conditions. It returns null when the data type is not configured.
     */
    private PropertyRecordFilter createDataTypePropertyFilter(DataTypeIdRef dataTypeIdRef) {
        DataType dataType = Utility.getSyncSettingDataTypeByIdRef(setting.setting,
                dataTypeIdRef.text);
        if (dataType == null) {
            return null;
        }
        PropertyCondition condition = new PropertyCondition();
        condition.dataTypeId = Utility.getDataTypeIdFromSyncSettingDataType(setting.setting,
                dataType);
        condition.propertyIndex = -3;
        condition.conditionOperator = Utility.createConditionOperator("EQ");
        condition.propertyValue = checkAndCreateMaxMinPropertyValue(
                "__MIN__",
                4);

        PropertyConditionVec vec = new PropertyConditionVec(
                new PropertyCondition[] { condition });
        PropertyConditionVecVec vecVec = new PropertyConditionVecVec(
                new PropertyConditionVec[] { vec });

        PropertyRecordFilter retval = new PropertyRecordFilter();
        retval.propertyConditions = vecVec;
        return retval;

    }

    /**
     * The store view is looked up by the arrangement's storeViewRef. A filter object is created
     * only when the view yields record conditions or a sort range; otherwise null is returned and
     * the caller falls back to the data-type filter.
     */
    private PropertyRecordFilter createPropertyFilter(SyncMode syncMode,
            ArrangementSearch arrangement, ArrangementRef ref, Bundle bundle)
            throws PFSEngineException {
        StoreView storeView = Utility.getStoreView(setting.setting.storeViews,
                arrangement.storeViewRef.idRef);
        if (storeView == null) {
            return null;
        }

        PropertyConditionVecVec propertyConditions = createPropertyConditionVecVec(syncMode,
                storeView.recordFilter, ref, bundle);
        SortListRangeCondition sortCondition = createSortListRangeCondition(syncMode, storeView,
                ref, bundle);

        PropertyRecordFilter retval = null;
        if (propertyConditions != null || sortCondition != null) {
            retval = new PropertyRecordFilter();
            if (propertyConditions != null) {
                retval.propertyConditions = propertyConditions;
            }

            if (sortCondition != null) {
                retval.sortListRangeCondition = sortCondition;
            }
        }

        return retval;
    }

    /**
     * A record filter without a conditions list gives an empty but non-null object, which still
     * counts as a filter and so blocks the data-type fallback. Each inner list becomes one vector,
     * kept even if all its conditions were skipped.
     */
    private PropertyConditionVecVec createPropertyConditionVecVec(SyncMode syncMode,
            RecordFilter recordFilter, ArrangementRef ref, Bundle bundle)
            throws PFSEngineException {
        if (recordFilter == null) {
            return null;
        }
        if (recordFilter.evalConditionsList == null) {
            return new PropertyConditionVecVec();
        }

        EvalConditionsList conditionsList = recordFilter.evalConditionsList;
        List<PropertyConditionVec> list = new ArrayList<PropertyConditionVec>();
        for (ArrayList<EvalCondition> conditions : conditionsList.list) {
            PropertyConditionVec vec = this.createPropertyConditionVec(conditions,
                    syncMode.arguments, ref, bundle);
            list.add(vec);
        }

        PropertyConditionVecVec retval = new PropertyConditionVecVec();
        retval.value = list.toArray(new PropertyConditionVec[0]);
        return retval;
    }

    /**
     * Builds the range start and end conditions, sort directions, record limit and optional
     * offset. Literal texts are parsed with new Integer, and argument ids go through
     * getArgumentIntValue. With no pivot offset, the offset stays at the object's default.
     */
    private SortListRangeCondition createSortListRangeCondition(SyncMode syncMode,
            StoreView storeView, ArrangementRef ref, Bundle bundle) throws PFSEngineException {
        if (storeView.sortListRange == null) {
            return null;
        }
        SortListRange sortListRange = storeView.sortListRange;
        SortListRangeCondition retval = new SortListRangeCondition();
        retval.rangeConditions = createPropertyConditionVec(sortListRange.evalConditions,
                syncMode.arguments, ref, bundle);
        retval.rangeEndConditions = createPropertyConditionVec(sortListRange.evalConditions2,
                syncMode.arguments, ref, bundle);
        retval.directions = createSortDirection(sortListRange.sortOrders, syncMode.arguments, ref,
                bundle);
        MaxRecords maxRecords = sortListRange.maxRecords;
        if (maxRecords.text != null) {
            retval.maxRecordCount = new Integer(maxRecords.text);

        } else {
            retval.maxRecordCount = getArgumentIntValue(syncMode, ref, bundle,
                    maxRecords.argumentIdRef);
        }

        PivotOffset pivotOffset = sortListRange.pivotOffset; // offset
        if (pivotOffset != null) {
            if (pivotOffset.text != null) {
                retval.offset = new Integer(pivotOffset.text);

            } else {
                retval.offset = getArgumentIntValue(syncMode, ref, bundle, pivotOffset.argumentIdRef);
            }
        }

        return retval;
    }

    /**
     * Conditions that cannot be built are left out. When none remain, value is not assigned and
     * keeps whatever the new vector starts with, instead of becoming an empty array.
     */
    private PropertyConditionVec createPropertyConditionVec(
            ArrayList<EvalCondition> evalConditions, List<Argument> arguments, ArrangementRef ref,
            Bundle bundle) throws PFSEngineException {
        ArrayList<PropertyCondition> list = new ArrayList<PropertyCondition>();
        for (EvalCondition eval : evalConditions) {
            PropertyCondition condition = this.createPropertyCondition(eval, arguments, ref, bundle);
            if (condition == null) {
                // skip conditions that cannot be built
                continue;
            }

            list.add(condition);
        }

        PropertyConditionVec retval = new PropertyConditionVec();
        if (!list.isEmpty()) {
            retval.value = list.toArray(new PropertyCondition[0]);
        }
        return retval;
    }

    /**
     * Returns null when the data type is unknown or no value resolves. With argumentIdRef set, the
     * value comes from the bundle or the argument's default; otherwise the condition's own text is
     * used.
     */
    private PropertyCondition createPropertyCondition(EvalCondition eval, List<Argument> arguments,
            ArrangementRef ref, Bundle bundle) throws PFSEngineException {
        DataType dataType = Utility.getSyncSettingDataTypeByIdRef(setting.setting,
                eval.dataTypeIdRef.text);
        if (dataType == null) {
            return null;
        }

        String val = this.determineValueFromArgumentIdRefWithDefaultValue2(eval.argumentIdRef, ref,
                arguments, bundle, eval.text);
        if (val == null) {
            return null;
        }

        PropertyCondition retval = new PropertyCondition();
        retval.dataTypeId = Utility.getDataTypeIdFromSyncSettingDataType(setting.setting, dataType);
        retval.propertyIndex = Utility.getPropertyIndex(dataType, eval.name);
        retval.conditionOperator = Utility.createConditionOperator(eval.operator);

        retval.propertyValue = convertEvalConditionToPropertyValue(eval, val);
        return retval;
    }

    /**
     * Picks the engine value by condition subclass. "__MAX__" and "__MIN__" become extreme values
     * of that type code, and other text is parsed. For example, EvalPropertyInt "42" gives
     * PropertyValue(42). Number parse errors are unchecked NumberFormatExceptions, while date
     * errors arrive wrapped in PFSEngineException. An unmatched subclass gives null.
     */
    private PropertyValue convertEvalConditionToPropertyValue(EvalCondition eval, String val)
            throws PFSEngineException {
        PropertyValue retval = null;
        if (eval instanceof EvalPropertyString) {
            retval = checkAndCreateMaxMinPropertyValue(val, 4);
            if (retval == null) {
                retval = new PropertyValue(val);
            }

        } else if (eval instanceof EvalPropertyDateTime) {
            retval = checkAndCreateMaxMinPropertyValue(val, 6);
            if (retval == null) {
                Date d = parseUTCDateTimeString(val);
                retval = new PropertyValue(d);
            }

        } else if (eval instanceof EvalPropertyInt) {
            retval = checkAndCreateMaxMinPropertyValue(val, 2);
            if (retval == null) {
                retval = new PropertyValue(Integer.parseInt(val));
            }

        } else if (eval instanceof EvalPropertyFloat) {
            retval = checkAndCreateMaxMinPropertyValue(val, 3);
            if (retval == null) {
                retval = new PropertyValue(Float.parseFloat(val));
            }

        } else if (eval instanceof EvalPropertyBool) {
            retval = checkAndCreateMaxMinPropertyValue(val, 1);
            if (retval == null) {
                retval = new PropertyValue(Boolean.parseBoolean(val));
            }

        } else if (eval instanceof EvalPropertyStringArray) {
            // String arrays skip the sentinel check, so "__MAX__" here is just text inside the
            // CSV.
            String[] array = Utility.convertCSVStringToStringArray(val);
            retval = new PropertyValue(array);

        } else if (eval instanceof EvalPropertyFilePath) {
            retval = checkAndCreateMaxMinPropertyValue(val, 4);
            if (retval == null) {
                retval = new PropertyValue(val);
            }

        } else if (eval instanceof EvalSize) {
            retval = checkAndCreateMaxMinPropertyValue(val, 2);
            if (retval == null) {
                retval = new PropertyValue(Integer.parseInt(val));
            }

        } else if (eval instanceof EvalPropertyLong) {
            retval = checkAndCreateMaxMinPropertyValue(val, 8);
            if (retval == null) {
                retval = new PropertyValue(Long.parseLong(val));
            }
        }
        return retval;
    }

    /**
     * Exact, case-sensitive match on the two sentinels; any other text, including null, gives null
     * so the caller parses the value itself.
     */
    private PropertyValue checkAndCreateMaxMinPropertyValue(String val, int type) {
        PropertyValue retval = null;
        if ("__MAX__".equals(val)) {
            retval = PropertyValue.createMaximumPropertyValue(new PropertyType(type));

        } else if ("__MIN__".equals(val)) {
            retval = PropertyValue.createMinimumPropertyValue(new PropertyType(type));
        }

        return retval;
    }

    /**
     * The default applies only when argumentIdRef is null. When an id is given but resolves to
     * nothing, the result is null even if a default exists.
     */
    private String determineStringFromArgumentIdRefWithDefaultValue(String argumentIdRef,
            ArrangementRef ref, List<Argument> arguments, Bundle bundle, String defaultValue) {
        String retval = defaultValue;
        if (argumentIdRef != null) {
            retval = determineStringFromArgumentIdRef(argumentIdRef, ref, arguments, bundle);
        }

        return retval;
    }

    /**
     * Wraps ParseException so the failure travels as the checked PFSEngineException, which
     * startSync catches and turns into status 2.
     */
    private Date parseUTCDateTimeString(String val) throws PFSEngineException {
        Date retval = null;
        try {
            retval = Utility.parseDateTimeString(val);

        } catch (ParseException e) {
            throw new PFSEngineException(e);
        }
        return retval;
    }

    /**
     * Splits on ',' and compares each part exactly with "ASC" (direction 0); anything else becomes
     * 1. "ASC,DESC" gives [0, 1], and "ASC, ASC" also gives [0, 1] because the second part has a
     * leading space. Null sort orders or null text give an empty array.
     */
    private SortDirection[] createSortDirection(SortOrders sortOrders, List<Argument> arguments,
            ArrangementRef ref, Bundle bundle) {
        if (sortOrders == null) {
            return new SortDirection[0];
        }
        String text = this.determineStringFromArgumentIdRefWithDefaultValue(
                sortOrders.argumentIdRef, ref, arguments, bundle, sortOrders.text);
        ArrayList<SortDirection> retval = new ArrayList<SortDirection>();
        if (text != null) {
            String[] orders = text.split(",");
            for (String order : orders) {
                if ("ASC".equals(order)) {
                    retval.add(new SortDirection(0));

                } else {
                    retval.add(new SortDirection(1));
                }
            }
        }

        return retval.toArray(new SortDirection[0]);
    }

    /**
     * Looks first in the ref's arguments (bundle key "ref/arg"), then in the mode's (key "arg").
     * The match is cast to ArgumentInt, so it must be declared as an int argument. A bundle int
     * wins; otherwise the declared text is used, with "__MAX__"/"__MIN__" giving the int extremes.
     */
    private Integer getArgumentIntValue(SyncMode syncMode, ArrangementRef ref, Bundle bundle,
            String argId) {
        ArgumentInt arg = null;
        String bundleKey = null;
        for (Argument a : ref.arguments) {
            if (argId.equals(a.id)) {
                arg = (ArgumentInt) a;
                bundleKey = ref.name + "/" + argId;
                break;
            }
        }
        if (arg == null) {
            for (Argument a : syncMode.arguments) {
                if (argId.equals(a.id)) {
                    arg = (ArgumentInt) a;
                    bundleKey = argId;
                    break;
                }
            }
        }

        // Only the key belonging to where the argument was found is checked; unlike
        // determineStringFromArgumentIdRef there is no fallback from "ref/arg" to "arg".
        if (bundle.containsKey(bundleKey)) {
            return bundle.getInt(bundleKey);
        }

        PropertyValue v = checkAndCreateMaxMinPropertyValue(arg.text, 2);
        if (v != null) {
            return v.intValue;
        }

        return Integer.parseInt(arg.text);
    }

    /**
     * An argument reference takes precedence over literal text.
     */
    private String determineMode(Mode mode, ArrangementRef ref, List<Argument> syncModeArguments,
            Bundle bundle) {
        String retval = null;
        if (mode.argumentIdRef != null) {
            retval = determineStringFromArgumentIdRef(mode.argumentIdRef, ref, syncModeArguments,
                    bundle);

        } else {
            retval = mode.text;
        }

        return retval;
    }

    /**
     * Same rule as determineMode, applied to the retrieval level.
     */
    private String determineLevel(Level level, ArrangementRef ref, List<Argument> syncModeArguments,
            Bundle bundle) {
        String retval = null;
        if (level.argumentIdRef != null) {
            retval = determineStringFromArgumentIdRef(level.argumentIdRef, ref, syncModeArguments,
                    bundle);

        } else {
            retval = level.text;
        }

        return retval;
    }

    /**
     * Lookup order is the bundle String under "ref/arg", then under "arg", then the declared
     * default of the argument in the ref or mode. For ref "s1" and bundle {"s1/mode":"minimal",
     * "mode":"maximal"} it returns "minimal". ref must be non-null because its name is read first.
     */
    private String determineStringFromArgumentIdRef(String argumentIdRef, ArrangementRef ref,
            List<Argument> syncModeArguments, Bundle bundle) {
        String retval = null;
        String key = null;
        key = ref.name + "/" + argumentIdRef;
        retval = bundle.getString(key);
        if (retval == null) {
            key = argumentIdRef;
            retval = bundle.getString(key);
        }

        if (retval == null) {
            Argument arg = Utility
                    .getArgument(ref.arguments, syncModeArguments, argumentIdRef);
            if (arg != null) {
                retval = arg.text;
            }
        }
        if (retval == null && Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "no value :" + argumentIdRef);
        }
        return retval;
    }

    /**
     * Same default rule as determineStringFromArgumentIdRefWithDefaultValue, but reads typed
     * bundle values.
     */
    private String determineValueFromArgumentIdRefWithDefaultValue2(String argumentIdRef,
            ArrangementRef ref, List<Argument> arguments, Bundle bundle, String defaultValue) {
        String retval = defaultValue;
        if (argumentIdRef != null) {
            retval = determineValueFromArgumentIdRef2(argumentIdRef, ref, arguments, bundle);
        }

        return retval;
    }

    /**
     * The argument must be declared on the ref or mode, or the result is null even if the bundle
     * has a value. The key is "ref/arg" if present, else "arg". The value is read with the getter
     * for the argument's type, as text, falling back to the declared text. An int argument "limit"
     * with bundle "s1/limit"=5 gives "5".
     */
    private String determineValueFromArgumentIdRef2(String argumentIdRef, ArrangementRef ref,
            List<Argument> syncModeArguments, Bundle bundle) {
        String retval = null;
        Argument arg = Utility.getArgument(ref.arguments, syncModeArguments, argumentIdRef);
        if (arg == null) {
            return null;
        }
        String key = (ref != null ? ref.name : "") + "/" + argumentIdRef;
        if (!bundle.containsKey(key)) {
            key = argumentIdRef;
            if (!bundle.containsKey(key)) {
                key = null;
            }
        }

        retval = getArgumentValueFromBundle(key, bundle, arg);
        // Reached when no bundle key exists or a String-typed read found another type, so the
        // declared text takes over.
        if (retval == null && arg != null) {
            retval = arg.text;
        }
        if (retval == null && Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "no value :" + argumentIdRef);
        }
        return retval;
    }

    /**
     * Numeric and boolean arguments use primitive getters, so a wrong-typed bundle entry reads as
     * "0", "0.0" or "false" rather than null. String-like types read as null in that case.
     * Argument subclasses not listed give null.
     */
    private String getArgumentValueFromBundle(String key, Bundle bundle, Argument arg) {
        if (key == null) {
            return null;
        }

        if (bundle == null) {
            return null;
        }

        if (arg == null) {
            return null;
        }

        String retval = null;
        if (arg instanceof ArgumentLuid) {
            retval = bundle.getString(key);

        } else if (arg instanceof ArgumentId) {
            retval = bundle.getString(key);

        } else if (arg instanceof ArgumentInt) {
            retval = Integer.toString(bundle.getInt(key));

        } else if (arg instanceof ArgumentFloat) {
            retval = Float.toString(bundle.getFloat(key));

        } else if (arg instanceof ArgumentBool) {
            retval = Boolean.toString(bundle.getBoolean(key));

        } else if (arg instanceof ArgumentDateTime) {
            retval = bundle.getString(key);

        } else if (arg instanceof ArgumentString) {
            retval = bundle.getString(key);

        } else if (arg instanceof ArgumentStringArray) {
            String[] array = bundle.getStringArray(key);
            // String arrays are joined to CSV text here and split again by
            // convertEvalConditionToPropertyValue.
            retval = Utility.convertStringArrayToCSVString(array);

        } else if (arg instanceof ArgumentTransmissionRetrievalMode) {
            retval = bundle.getString(key);

        } else if (arg instanceof ArgumentTransmissionRetrievalLevel) {
            retval = bundle.getString(key);

        } else if (arg instanceof ArgumentLong) {
            retval = Long.toString(bundle.getLong(key));
        }

        return retval;
    }

    /**
     * Based only on the literal mode text: both "none" gives null, which makes the arrangement
     * invalid. Both active gives 0, retrieval only gives 2, and transmission only gives 1. A null
     * text counts as active because "none".equals(null) is false.
     */
    private SearchDirection determineSearchDirection(ArrangementSearch arrangement) {
        SearchDirection retval = null;
        String retrievalMode = arrangement.retrievalPolicy.mode.text;
        String transmissionMode = arrangement.transmissionPolicy.mode.text;
        if ("none".equals(retrievalMode)
                && "none".equals(transmissionMode)) {
            retval = null;

        } else if (!"none".equals(retrievalMode)
                && !"none".equals(transmissionMode)) {
            retval = new SearchDirection(0);

        } else if (!"none".equals(retrievalMode)) {
            retval = new SearchDirection(2);

        } else if (!"none".equals(transmissionMode)) {
            retval = new SearchDirection(1);
        }
        return retval;
    }

    private ArrangementMode determineRetrievalArrangementMode(RetrievalPolicy retrievalPolicy,
            String mode) {
        // Only the first record view decides; the policy must list at least one.
        RecViewRef recViewRef = retrievalPolicy.recViewRefs.get(0);
        ArrangementMode retval = getArrangementMode(mode, recViewRef);
        return retval;

    }

    /**
     * "maximal" gives 3 for a "rechdr:" view and 2 otherwise. "minimal" gives 1 for "rechdr:" and
     * 0 otherwise. "none" and unknown modes give 1, the latter with a warning. The "recbody:"
     * branches return the same as the fallback, so only the "rechdr:" prefix changes the result.
     */
    private ArrangementMode getArrangementMode(String mode, RecViewRef recViewRef) {
        ArrangementMode retval = null;
        if ("maximal".equals(mode)) {
            if (recViewRef.name.startsWith("rechdr:")) {
                retval = new ArrangementMode(3);

            } else if (recViewRef.name.startsWith("recbody:")) {
                retval = new ArrangementMode(2);

            } else {
                retval = new ArrangementMode(2);
            }

        } else if ("minimal".equals(mode)) {
            if (recViewRef.name.startsWith("rechdr:")) {
                retval = new ArrangementMode(1);

            } else if (recViewRef.name.startsWith("recbody:")) {
                retval = new ArrangementMode(0);

            } else {
                retval = new ArrangementMode(0);
            }

        } else if ("none".equals(mode)) {
            retval = new ArrangementMode(1);

        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("unknown arrangement mode: %s", mode));
            }
            retval = new ArrangementMode(1);
        }
        return retval;
    }

    /**
     * Same mapping as retrieval, driven by the first transmission record view.
     */
    private ArrangementMode determineTransmissionArrangementMode(
            TransmissionPolicy transmissionPolicy, String mode) {
        RecViewRef recViewRef = transmissionPolicy.recViewRefs.get(0);
        ArrangementMode retval = getArrangementMode(mode, recViewRef);
        return retval;
    }

    /**
     * The only check is a non-null direction; every other field is accepted as built.
     */
    private boolean isValidSearchArrangement(SearchArrangement arrangement) {
        final int logId = 65582;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        if (arrangement.direction == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "SearchArrangement.direction is null.");
            }
            return false;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, "true");
        }
        return true;
    }

    /**
     * The arrangement is built only when a LUID resolves; otherwise null is returned and
     * convertArrangement drops it. An unrecognised mode leaves retrievalMode null.
     */
    private Arrangement convertArrangementGet(Uri storeUri, SyncModeData modeData, Bundle bundle,
            ArrangementGet arrangement, ArrangementRef ref) {
        SyncMode syncMode = Utility.getSyncMode(setting.setting.syncModes, modeData.name);
        String retrievalMode = this.determineMode(arrangement.retrievalPolicy.mode, ref,
                syncMode.arguments, bundle);
        Luid luid = this.getLuid(modeData.name, arrangement.id, bundle);
        // Uses convertToArrangementMode, which tests the prefix "recbody" and has no "none" case,
        // unlike getArrangementMode used for search arrangements.
        ArrangementMode mode = convertToArrangementMode(retrievalMode,
                arrangement.retrievalPolicy.recViewRefs.get(0).name);
        GetArrangement retval = null;
        if (luid != null) {
            retval = new GetArrangement();
            retval.luid = luid;
            retval.retrievalMode = mode;
        }
        return retval;
    }

    /**
     * Mirror of convertArrangementGet for the transmission side.
     */
    private Arrangement convertArrangementPut(Uri storeUri, SyncModeData modeData, Bundle bundle,
            ArrangementPut arrangement, ArrangementRef ref) {
        SyncMode syncMode = Utility.getSyncMode(setting.setting.syncModes, modeData.name);
        String transmissionMode = this.determineMode(arrangement.transmissionPolicy.mode, ref,
                syncMode.arguments, bundle);
        Luid luid = this.getLuid(modeData.name, arrangement.id, bundle);
        ArrangementMode mode = convertToArrangementMode(transmissionMode,
                arrangement.transmissionPolicy.recViewRefs.get(0).name);
        PutArrangement retval = null;
        if (luid != null) {
            retval = new PutArrangement();
            retval.luid = luid;
            retval.transmissionMode = mode;
        }
        return retval;
    }

    /**
     * "minimal" gives 0 for a name starting "recbody" and 1 otherwise, and "maximal" gives 2 and
     * 3. Any other mode logs and returns null. "maximal" with "rechdr:x" gives 3, matching
     * getArrangementMode for the same input.
     */
    private ArrangementMode convertToArrangementMode(String mode, String name) {
        ArrangementMode retval = null;
        if ("minimal".equals(mode)) {
            if (name.startsWith("recbody")) {
                retval = new ArrangementMode(0);

            } else {
                retval = new ArrangementMode(1);
            }

        } else if ("maximal".equals(mode)) {
            if (name.startsWith("recbody")) {
                retval = new ArrangementMode(2);

            } else {
                retval = new ArrangementMode(3);
            }

        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("convertToArrangementMode: fail to convert: %s", mode));
            }
        }
        return retval;
    }

    /**
     * Finds the first LUID argument of the arrangement ref or mode. The bundle String under its
     * key wins over the declared text. That value is appended to the data store's content URI as a
     * path segment, so "17" becomes "<contentUri>/17", and Utility converts the record URI into a
     * Luid.
     */
    private Luid getLuid(String syncModeId, String arrangementId, Bundle bundle) {
        final int logId = 65578;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId, syncModeId, arrangementId);
        }
        // Receives the bundle key chosen by getArgumentLuidAndBundleKey, which has a single return
        // value for the argument itself.
        Receiver<String> bundleKey = new Receiver<String>();
        ArgumentLuid arg = this.getArgumentLuidAndBundleKey(syncModeId, arrangementId, bundleKey);
        if (arg == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -1);
            }
            return null;
        }

        Uri uri = null;
        String key = bundleKey.value;
        // bundleKey.value is always set when arg is non-null, so key is not null here.
        String str = bundle.getString(key);

        if (str != null) {
            uri = getLuidFullPath(str, arrangementId);

        } else if (arg.text != null) {
            uri = getLuidFullPath(arg.text, arrangementId);
        }

        Luid retval = (uri != null) ? Utility.getLuidFromRecordUri(uri, setting) : null;
        if (LogUtility.isLoggable()) {
            if (retval == null) {
                // only the keys are logged, the bundle holds the credentials
                LogUtility.leave(logId, -2, key, str, bundle.keySet().toString());

            } else {
                LogUtility.leave(logId, 0, retval.recordId, key, str);
            }
        }

        return retval;
    }

    /**
     * A LUID argument on the arrangement ref is preferred, with key "refName/id"; otherwise the
     * mode's first LUID argument is used with its bare id as key.
     */
    private ArgumentLuid getArgumentLuidAndBundleKey(String syncModeId, String arrangementId,
            Receiver<String> bundleKey) {
        SyncMode mode = Utility.getSyncMode(setting.setting.syncModes, syncModeId);
        ArrangementRef ref = Utility.getArrangementRef(mode.arrangementRefs, arrangementId);

        ArgumentLuid retval = getFirstArgumentLuid(ref.arguments);
        if (retval != null) {
            bundleKey.value = generateArgumentKey(ref.name, retval.id);

        } else {
            retval = getFirstArgumentLuid(mode.arguments);
            if (retval != null) {
                bundleKey.value = retval.id;
            }
        }

        return retval;
    }

    /**
     * First match in list order; null when the list has no LUID argument.
     */
    private ArgumentLuid getFirstArgumentLuid(List<Argument> arguments) {
        ArgumentLuid retval = null;
        for (Argument arg : arguments) {
            if (arg instanceof ArgumentLuid) {
                retval = (ArgumentLuid) arg;
                break;
            }
        }
        return retval;
    }

    /**
     * Follows arrangement, store view and data store to the client content URI; any missing link
     * gives null. Uri.withAppendedPath encodes the segment, so a '/' inside the LUID does not add
     * a path level.
     */
    private Uri getLuidFullPath(String luidStr, String arrangementId) {
        if (luidStr == null) {
            return null;
        }

        if (arrangementId == null) {
            return null;
        }
        ArrangementBase arr = Utility.getArrangement(setting.setting.arrangements, arrangementId);
        if (arr == null) {
            return null;
        }

        StoreView sv = Utility.getStoreView(setting.setting.storeViews, arr.storeViewRef.idRef);
        if (sv == null) {
            return null;
        }

        DataStore ds = Utility.getDataStoreById(setting.setting.dataStores, sv.dataStoreIdRef);
        if (ds == null) {
            return null;
        }

        Uri base = Uri.parse(ds.clientDataStore.contentUri);
        return Uri.withAppendedPath(base, luidStr);
    }

    /**
     * Same "ref/arg" shape the other lookups test with string concatenation.
     */
    private String generateArgumentKey(String name, String id) {
        return String.format("%s/%s", name, id);
    }

    /**
     * With a null mode, all anchors and then all nonces of the store are deleted. With a mode, its
     * anchors, its nonces, and the shared anchors its search arrangements point to are deleted.
     * The first failure returns 1, and deletions already done are not undone.
     */
    public int resetSessionData(Uri storeUri, String syncMode) throws RemoteException {
        final int logId = 65572;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        boolean isDelete = false;
        if (syncMode == null) {
            isDelete = this.database.deleteSyncAnchors(storeUri);
            if (!isDelete) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "fail to delete sync anchors");
                }
                return 1;
            }

            isDelete = this.database.deleteNonces(storeUri);
            if (!isDelete) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "fail to delete nonces");
                }
                return 1;
            }

        } else {
            // delete sync anchors
            isDelete = this.database.deleteSyncAnchor(storeUri, syncMode);
            if (!isDelete) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "fail to delete sync anchors for syncmode: " + syncMode);
                }
                return 1;
            }

            // delete nonces
            isDelete = this.database.deleteNonce(storeUri, syncMode);
            if (!isDelete) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "fail to delete nonces for syncmode: " + syncMode);
                }
                return 1;
            }

            isDelete = this.deleteSharedSyncAnchors(storeUri, syncMode);
            if (!isDelete) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "fail to delete shared sync anchors for syncmode: " + syncMode);
                }
                return 1;
            }
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        // Every failure returned early, so reaching here means isDelete is true and 0 is returned.
        return isDelete ? 0 : 1;
    }

    /**
     * Collects anchorStoreIdRef ids from the mode's arrangement refs whose arrangement is exactly
     * an ArrangementSearch and hands them to the database in one call. An unknown mode gives
     * false. This reads the setting through service.getSetting() rather than the setting field.
     */
    private boolean deleteSharedSyncAnchors(Uri storeUri, String syncModeName) {
        final int logId = 65583;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        SyncSetting setting = this.service.getSetting().setting;
        SyncMode syncMode = Utility.getSyncMode(setting.syncModes, syncModeName);
        boolean retval = false;
        if (syncMode == null) {
            retval = false;
        } else {
            List<String> anchorStoreIds = new ArrayList<String>();
            for (ArrangementRef ref : syncMode.arrangementRefs) {
                ArrangementBase base = Utility.getArrangement(setting.arrangements, ref.idRef);
                if (base == null) {
                    continue;
                }
                Class<?> clazz = base.getClass();
                if (ArrangementSearch.class != clazz) {
                    continue;
                }
                ArrangementSearch search = (ArrangementSearch) base;
                if (search.anchorStoreIdRef == null || search.anchorStoreIdRef.id == null) {
                    continue;
                }
                anchorStoreIds.add(search.anchorStoreIdRef.id);
            }
            retval = database.deleteSheardSyncAnchors(storeUri, anchorStoreIds);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    public int resetAnchor(String arrangemetId, String filterId) throws RemoteException {
        return 0;
    }

    public int resetNonce(String arrangemetId, String filterId) throws RemoteException {
        return 0;
    }

    /**
     * Returns false instead of propagating engine exceptions to the binder caller.
     */
    public boolean overwriteDeviceId(String deviceId) {
        boolean retval = false;
        try {
            retval = overwriteDeviceIdInner(deviceId);
        } catch (PFSEngineException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.w(TAG, "fail to overwrite device id.", e);
            }
            retval = false;
        }
        return retval;
    }

    /**
     * False when the executor or engine is missing. Otherwise the overwrite task runs
     * synchronously and Utility.isResultOK decides the result from the engine Result.
     */
    private boolean overwriteDeviceIdInner(String deviceId) throws PFSEngineException {
        final int logId = 65584;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        boolean retval = false;
        PFSEngineThreadExecutor executor = PFSEngineThreadExecutor.getInstance();
        if (executor == null || executor.pfsEngine == null) {
            retval = false;
            if (LogUtility.isLoggable()) {
                Log.w(TAG, "fail to get PFSEngineThreadExecutor.");
            }

        } else {
            ISessionController controller = executor.pfsEngine.getSessionController();
            OverwriteDeviceIdTask task = new OverwriteDeviceIdTask(controller, deviceId);
            Result result = executor.executeSynchronously(task);
            retval = Utility.isResultOK(result);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }
}
