/*
 * Implements the change-logger binder interface. Client apps report record inserts, updates,
 * deletes, purges and resets by content URI. Each call is resolved against the configured data
 * stores, checked against that store's change-log permission, turned into a RecordSummary and run
 * as an engine task through PFSEngineThreadExecutor. Engine Result values are mapped to small
 * integer return codes, and on success side data is kept in step: file-integrity rows, temporary
 * upload files, writing-file paths and pended-record rows. The instance flag isInTransaction is
 * set by beginTransaction and cleared by endTransaction only on engine success, and the public
 * register methods use it to time a whole transaction as one TimeLogger span. Further methods read
 * sync status for one record, a batch or a whole store, and resolve pended collisions and
 * duplications by client-win, server-win, merge or both-win, swapping Luids and rewriting the
 * app's own records through the ContentResolver.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.teltaria.android.andred.jni.data.DatastoreStatus;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyCondition;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.data.ResolveDuplicationSummary;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.data.StringOptVec;
import com.teltaria.android.andred.jni.enums.CheckType;
import com.teltaria.android.andred.jni.enums.MatchType;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.IChangeLogger;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.data.PendedRecord;
import com.teltaria.android.pfscsdk.data.PendedRecordInformation;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.StoreData;
import com.teltaria.android.pfscsdk.impl.data2.ChangeLogPermission;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.DataTypeIdRef;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFilePath;
import com.teltaria.android.pfscsdk.impl.measure.TimeLogger;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordState;
import com.teltaria.android.pfscsdk.impl.task.BeginTransactionTask;
import com.teltaria.android.pfscsdk.impl.task.CheckDatastoreTask;
import com.teltaria.android.pfscsdk.impl.task.CheckRecordsByFilterTask;
import com.teltaria.android.pfscsdk.impl.task.CheckRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.EndTransactionTask;
import com.teltaria.android.pfscsdk.impl.task.GetServerRecordUrisTask;
import com.teltaria.android.pfscsdk.impl.task.PurgeRecordTask;
import com.teltaria.android.pfscsdk.impl.task.PurgeRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterAddRecordTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterAddRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterDeleteRecordTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterDeleteRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterReplaceRecordTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterReplaceRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterResolveCollisionTask;
import com.teltaria.android.pfscsdk.impl.task.RegisterResolveDuplicationTask;
import com.teltaria.android.pfscsdk.impl.task.ResetRecordsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Binder stub behind IChangeLogger. In the register paths, 0 means success, 1 is general failure,
 * 2 a bad argument or unknown data type, and 9 a change type the store's permission forbids. Other
 * codes come from per-method mappings of engine results. Some query methods use different
 * conventions, such as 0 or -1 for failure.
 */
public class ChangeLogger extends IChangeLogger.Stub {
    
    /**
     * Tag for the android.util.Log calls. Trace entry and exit go through LogUtility instead,
     * which has its own isLoggable switch.
     */
    public static final String TAG = "PFSCSDK";
    
    /**
     * Parsed configuration. setting.setting supplies dataStores, dataTypes and the file-integrity
     * policy, and setting.syncParam supplies maxObjSize for size estimates.
     */
    private final Setting setting;
    /**
     * Owning service. It supplies the file-path database, the RechdrRecbodyResolver used to
     * re-read record values, the session manager and the ContentResolver.
     */
    private final PFSyncService service;
    
    /**
     * Change-type selectors for canRegister. They are final fields with constant initialisers, so
     * they are constant expressions and can serve as switch case labels.
     */
    private final int changeTypeAdd = 0;
    private final int changeTypeReplace = 1;
    private final int changeTypeDelete = 2;
    
    /**
     * Public collision codes read from the "resolveCollisionType" extra. getResolveCollisionType
     * turns each into a ResolveCollisionType with the same number.
     */
    private final int RESOLVECOLLISION_CLIENTWIN = 0;
    private final int RESOLVECOLLISION_SERVERWIN = 1;
    private final int RESOLVECOLLISION_BOTHWIN = 2;
    
    /**
     * Public duplication codes. The both-win value is 3, not 2, and getResolveDuplicationType maps
     * it to ResolveDuplicationType(3). A caller passing 2 gets a null type and a return of 2.
     */
    private final int RESOLVEDUPLICATION_CLIENTWIN = 0;
    private final int RESOLVEDUPLICATION_SERVERWIN = 1;
    private final int RESOLVEDUPLICATION_BOTHWIN = 3;
    
    /**
     * Per store and record id, holds the path of a file written for upload. deleteWritingFile and
     * deleteAllWritingFiles remove both the file on disk and the row.
     */
    private final FilePathDatabase writingFilePathDB;
    /**
     * Integrity values keyed by datastore id, record id and property name. They are written after
     * successful insert and replace, and removed after delete, purge, skeletonize and full reset.
     */
    private final FileIntegrityDatabase fileIntegrityDatabase;
    /**
     * Pended-record rows link a client record id to a server-side target id and a pended reason.
     * They are read by listPendedRecords and getServerRecordLuid and deleted after a resolution
     * succeeds.
     */
    private final PendedRecordDatabase pendedRecordDatabase;
    /**
     * Server-side property values of pended records, keyed by datastore id and target id. These
     * feed the ContentValues handed back in listPendedRecords and the server-win and both-win
     * rewrites.
     */
    private final PendedPropertyDatabase pendedPropertyDatabase;
    
    
    /**
     * Fetches the four databases once. The per-call code holds no other shared state apart from
     * isInTransaction.
     */
    public ChangeLogger(Setting setting, PFSyncService service) {
        this.setting = setting;
        this.service = service;
        this.writingFilePathDB = service.getFilePathDatabase();
        this.fileIntegrityDatabase = FileIntegrityDatabase.getInstance(service);
        this.pendedRecordDatabase = PendedRecordDatabase.getInstance(service);
        this.pendedPropertyDatabase = PendedPropertyDatabase.getInstance(service);
    }
    
    /**
     * Guards beginTransaction against nesting and endTransaction against a missing begin. It also
     * selects whether the register wrappers add to the running time span or open their own. The
     * inner register methods do not read it.
     */
    private boolean isInTransaction = false;

    /**
     * transaction開始.
     */
    @Override
    public int beginTransaction() throws RemoteException {
        // ** 時間計測用
        TimeLogger.start();
        int retval = beginTransactionInner();
        TimeLogger.suspendServiceTime();
        // ** 時間計測用
        return retval;
    }
    /**
     * Returns 6 if a transaction is already open. It returns 1 if the executor or engine is
     * missing or the task throws. Otherwise it returns the engine Result converted by
     * Utility.toPFSResult. The flag is set only when that conversion gives 0, so a failed begin
     * leaves the logger outside any transaction.
     */
    private int beginTransactionInner() throws RemoteException {
        final int methodId = 0x20014;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        if (isInTransaction) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -1);
            return 6;
        }
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -2);
            return 1;
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -3);
            return 1;
        }
        
        BeginTransactionTask task = new BeginTransactionTask(
                exec.pfsEngine.getRecordChangeLogger());
        Result r = null;
        try {
            // executeSynchronously blocks until the engine task returns, so isInTransaction is
            // never set ahead of the engine's own state.
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -4,
                    Utility.getStackTraceAsString(e));
            return 1;
        }
        int retval = Utility.toPFSResult(r);
        if (retval == 0) {
            isInTransaction = true;
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0, Utility.resultToString(r));
        return retval;
    }
    
    /**
     * レコード新規登録.
     */
    @Override
    public int registerInsertRecord(Uri recordUri, ContentValues values, Bundle extras) throws RemoteException {
        int retval = 0;
        // ** 時間計測用
        if (isInTransaction) {
            TimeLogger.resumeServiceTime();
            retval = registerInsertRecordInner(recordUri, values, extras);
            TimeLogger.suspendServiceTime();
        }
        else {
            TimeLogger.start();
            retval = registerInsertRecordInner(recordUri, values, extras);
            TimeLogger.stop();
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, String.format("registerInsertRecord time: %s", TimeLogger.getChangeLoggerTime()));
            }
        }
        // ** 時間計測用
        return retval;
    }
    /**
     * Resolves the data type, store data and add permission, fills in values if none were passed,
     * builds the summary, then registers the add with the engine. Early returns: 2 for an unknown
     * data type, 1 for a URI outside any configured store, 9 when the store forbids adds. Any
     * error code from summary building is passed through.
     */
    private int registerInsertRecordInner(Uri recordUri, ContentValues values, Bundle extras) throws RemoteException {
        final int methodId = 0x20000;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        // A missing "dataTypeId" extra is allowed. getDataType2 then uses the store's first data
        // type reference.
        String dataTypeId = extras.getString("dataTypeId");
        DataType dataType = getDataType(recordUri, dataTypeId);
        if (dataType == null) {
            return 2;
        }
        
        StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return 1;
        }
        
        // Checked before any values are read, so a forbidden add costs no resolver query.
        if (!canRegister(storeData.clientStorePath, changeTypeAdd)) {
            return 9;
        }
        // A null values argument means the caller wants the current record content, read from the
        // record body by URI.
        if (values == null) {
            values = service.getRechdrRecbodyResolver().readContentValues(recordUri);
        }
        
        // Out-parameter holder. createRecordSummary fills it only when it returns 0, so
        // receiver.value is used only after that check.
        Receiver<RecordSummary> receiver = new Receiver<RecordSummary>();
        int result = createRecordSummary(recordUri, dataType, values, extras, receiver);
        if (result != 0) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return result;
        }
        RecordSummary summary = receiver.value;
        
        // The "force" extra selects RegisterType(1); without it, RegisterType(0) is used.
        RegisterType type = getRegisterType(extras);
        Result r = registerAddRecord(storeData.id, summary, type);
        // Only the engine's success code saves integrity data. Two specific engine failure codes
        // become 3 and 10. Every other value, including the fixed error Result the executor
        // helpers return, becomes 1.
        switch (r.value) {
        case 0:
            result = 0;
            // Runs after the engine accepted the add, so a rejected add leaves the integrity table
            // untouched. A failure inside saveFileIntegrity is logged, but the method still
            // returns 0.
            saveFileIntegrity(storeData.id, summary.luid, dataType.properties, values);
            break;
        case -2147221503:
            result = 3;
            break;
        case -2147221500:
            result = 10;
            break;
        default:
            result = 1;
            break;
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3,
            Integer.toHexString(r.value));
        return result;
    }
    
    /**
     * Iterates the data type's properties and acts only on those whose class is exactly
     * PropertyFilePath, so subclasses are skipped. For each one with a path in values, it computes
     * a check value and upserts a row. Example: properties photo (file path, "/x/a.jpg") and title
     * (plain) give one upsert, for photo. A failed upsert does not stop the loop; it only makes
     * the result false.
     */
    private boolean saveFileIntegrity(int datastoreId, Luid luid, List<Property> properties,
            ContentValues values) {
        boolean retval = true;
        for (Property property : properties) {
            if (property.getClass() != PropertyFilePath.class) {
                continue;
            }
            String filepath = values.getAsString(property.name);
            if (filepath == null) {
                continue;
            }
            String value = generateIntegrityCheckValue(filepath);
            boolean success = fileIntegrityDatabase.insertOrUpdate(datastoreId, luid.recordId,
                    property.name, filepath, value);
            if (!success) {
                if (LogUtility.isLoggable()) Log.w(TAG, String.format(
                        "fail to insert integrity data: %d %s %s %s", datastoreId, luid.recordId, property.name, filepath));
                retval = false;
            }
        }
        return retval;
    }
    
    /**
     * The policy level decides what Utility.generateIntegrityCheckValue computes for the file, so
     * the same file can yield different values under different configurations.
     */
    private String generateIntegrityCheckValue(String filepath) {
        int level = setting.setting.fileIntegrityCheckPolicy.level;
        String retval = Utility.generateIntegrityCheckValue(level, filepath);
        return retval;
    }
    
    /**
     * レコード更新.
     */
    @Override
    public int registerUpdateRecord(Uri recordUri, ContentValues values, Bundle extras) throws RemoteException {
        // Same timing split as registerInsertRecord: the call either joins the open transaction
        // span or logs its own duration.
        int retval = 0;
        // ** 時間計測用
        if (isInTransaction) {
            TimeLogger.resumeServiceTime();
            retval = registerUpdateRecordInner(recordUri, values, extras);
            TimeLogger.suspendServiceTime();
        }
        else {
            TimeLogger.start();
            retval = registerUpdateRecordInner(recordUri, values, extras);
            TimeLogger.stop();
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, String.format("registerUpdateRecord time: %s", TimeLogger.getChangeLoggerTime()));
            }
        }
        // ** 時間計測用
        return retval;
    }
    /**
     * Mirrors registerInsertRecordInner with the replace permission. The engine call and result
     * mapping live in registerReplaceRecord, so they can be reused by registerUpdatePFSRecord,
     * which starts from a datastore id rather than a URI. Pending-conflict resolution also calls
     * this method directly with its own values and extras.
     */
    private int registerUpdateRecordInner(Uri recordUri, ContentValues values, Bundle extras) throws RemoteException {
        final int methodId = 0x20001;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        String dataTypeId = extras.getString("dataTypeId");
        DataType dataType = getDataType(recordUri, dataTypeId);
        if (dataType == null) {
            return 2;
        }
        
        StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return 1;
        }
        
        if (!canRegister(storeData.clientStorePath, changeTypeReplace)) {
            return 9;
        }
        if (values == null) {
            values = service.getRechdrRecbodyResolver().readContentValues(recordUri);
        }
        
        Receiver<RecordSummary> receiver = new Receiver<RecordSummary>();
        int result = createRecordSummary(recordUri, dataType, values, extras, receiver);
        if (result != 0) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return result;
        }
        RecordSummary summary = receiver.value;
        
        RegisterType type = getRegisterType(extras);
        // Result codes here come from registerReplaceRecord's mapping: 0, 3, 4 or 1.
        result = registerReplaceRecord(storeData.id, dataType, summary, type, values);
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3,
            Integer.toHexString(result));
        return result;
    }
    
    /**
     * On engine success it refreshes integrity rows from the new values and deletes the record's
     * writing file plus its path row. Two engine failure codes map to 3 and 4, and anything else
     * maps to 1. Files replaced by new paths are removed earlier, inside registerReplaceRecord2.
     */
    private int registerReplaceRecord(int datastoreId, DataType dataType,
            RecordSummary summary, RegisterType type, ContentValues values) {
        Result r = registerReplaceRecord2(datastoreId, dataType, summary, type);
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            saveFileIntegrity(datastoreId, summary.luid, dataType.properties, values);
            deleteWritingFile(datastoreId, summary.luid.recordId);
            break;
        case -2147221503:
            retval = 3;
            break;
        case -2147221502:
            retval = 4;
            break;
        default:
            retval = 1;
            break;
        }
        return retval;
    }
    
    /**
     * Derives the store URI string from the record URI and finds the DataStore whose content URI
     * matches. It returns null when either is missing. Otherwise the id is resolved per store by
     * getDataType2.
     */
    private DataType getDataType(Uri recordUri, String dataTypeId) {
        String storeUri = Utility.getStoreUriStrFromUri(recordUri);
        DataStore store = Utility.getDataStoreByContentUri(setting.setting.dataStores, storeUri);
        
        if (!isValidGetDataTypeParam(storeUri, store)) {
            return null;
        }
        
        DataType retval = getDataType2(store, dataTypeId);
        return retval;
    }
    
    /**
     * With a null id, the store's first DataTypeIdRef is used. With an id that the store lists,
     * that id is used. With an id the store does not list, id stays null and the lookup is made
     * with null. A null result is logged at INFO and returned to the caller, which turns it into
     * 2.
     */
    private DataType getDataType2(DataStore store, String dataTypeId) {
        DataType retval = null;
        String id = null;
        if (dataTypeId == null) {
            DataTypeIdRef idRef = store.dataTypeIdRefs.get(0);
            id = idRef.text;
        } else if (Utility.containsDataTypeIdRefInDatStore(dataTypeId, store)) {
            id = dataTypeId;
        }
        retval = Utility.getDataType(setting.setting, id);
        if (retval == null) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, String.format("invalid DataTypeId: %s.", id));
            }
        }
        return retval;
    }
    
    /**
     * Logs which of the two lookups failed. The store URI is checked first, because a null URI
     * also yields a null store.
     */
    private boolean isValidGetDataTypeParam(String storeUri, DataStore store) {
        boolean retval = true;
        if (storeUri == null) {
            if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "storeUri is null.");
            retval = false;
        } else if (store == null) {
            if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "store is null.");
            retval = false;
        }
        return retval;
    }
    
    /**
     * Reads the path before deleting the row, since the row is the only record of which file to
     * remove. Both steps run even if no row exists; what the database and Utility do with a
     * missing path is left to them.
     */
    private void deleteWritingFile(int storeId, String luid) {
        String filePath = writingFilePathDB.read(storeId, luid);
        Utility.deleteFile(filePath);
        writingFilePathDB.delete(storeId, luid);
    }
    
    /**
     * レコード削除.
     */
    @Override
    public int registerDeleteRecord(Uri recordUri, Bundle extras) throws RemoteException {
        // Same timing split as the other register wrappers.
        int retval = 0;
        // ** 時間計測用
        if (isInTransaction) {
            TimeLogger.resumeServiceTime();
            retval = registerDeleteRecordInner(recordUri, extras);
            TimeLogger.suspendServiceTime();
        }
        else {
            TimeLogger.start();
            retval = registerDeleteRecordInner(recordUri, extras);
            TimeLogger.stop();
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, String.format("registerDeleteRecord time: %s", TimeLogger.getChangeLoggerTime()));
            }
        }
        // ** 時間計測用
        return retval;
    }
    /**
     * Deletes need no data type or values, only the store, the delete permission and the Luid
     * parsed from the URI. Returns 1 for an unknown store or unparsable Luid and 9 when deletes
     * are forbidden. On engine success, the writing file and every integrity row for the record
     * are removed.
     */
    private int registerDeleteRecordInner(Uri recordUri, Bundle extras) throws RemoteException {
        final int methodId = 0x20002;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return 1;
        }
        
        if (!canRegister(storeData.clientStorePath, changeTypeDelete)) {
            return 9;
        }
        
        Luid luid = Utility.getLuidFromRecordUri(recordUri, setting);
        if (luid == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return 1;
        }
        
        RegisterType type = getRegisterType(extras);
        Result r = registerDeleteRecord(storeData.id, luid, type);
        int retval = 1;
        // Engine success maps to 0, two specific engine failure codes map to 5 and 4, and any
        // other value maps to 1.
        switch (r.value) {
        case 0:
            retval = 0;
            deleteWritingFile(storeData.id, luid.recordId);
            deleteFileIntegrity(storeData.id, luid.recordId);
            break;
        case -2147352571:
            retval = 5;
            break;
        case -2147221502:
            retval = 4;
            break;
        default:
            retval = 1;
            break;
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
        return retval;
    }
    /**
     * Removes all integrity rows of one record, whatever the property.
     */
    private boolean deleteFileIntegrity(int datastoreId, String recordId) {
        boolean retval = Utility.deleteFileIntegrity(fileIntegrityDatabase, datastoreId, recordId);
        return retval;
    }
    
    /**
     * Looks up the store by its client store path and returns the add, replace or delete flag of
     * its ChangeLogPermission. An unknown store, or a changeType other than the three constants,
     * leaves the result false, so the caller returns 9.
     */
    private boolean canRegister(String clientStorePath, int changeType) {
        final int methodId = 0x2001a;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        boolean retval = false;
        DataStore ds = Utility.getDataStore(setting.setting.dataStores, clientStorePath);
        if (ds != null) {
            ChangeLogPermission permission = ds.changeLogPermission;
            switch (changeType) {
            case changeTypeAdd:
                retval = permission.add;
                break;
            case changeTypeReplace:
                retval = permission.replace;
                break;
            case changeTypeDelete:
                retval = permission.delete;
                break;
            }
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0, Boolean.toString(retval));
        return retval;
    }
    
    /**
     * 同期ステータス削除.
     */
    @Override
    public int purgeRecordSyncStatus(Uri recordUri) throws RemoteException {
        // Same timing split as the register wrappers.
        int retval = 0;
        // ** 時間計測用
        if (isInTransaction) {
            TimeLogger.resumeServiceTime();
            retval = purgeRecordSyncStatusInner(recordUri);
            TimeLogger.suspendServiceTime();
        }
        else {
            TimeLogger.start();
            retval = purgeRecordSyncStatusInner(recordUri);
            TimeLogger.stop();
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, String.format("purgeRecordSyncStatus time: %s", TimeLogger.getChangeLoggerTime()));
            }
        }
        // ** 時間計測用
        return retval;
    }
    /**
     * Unlike the register paths, purging is not gated by ChangeLogPermission. On engine success,
     * the record's writing file and integrity rows are cleared as for a delete. One specific
     * engine failure code maps to 5, and anything else maps to 1.
     */
    private int purgeRecordSyncStatusInner(Uri recordUri) throws RemoteException {
        final int methodId = 0x20003;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return 1;
        }
        
        Luid luid = Utility.getLuidFromRecordUri(recordUri, setting);
        if (luid == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return 1;
        }
        
        Result r = purgeRecord(storeData.id, luid);
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            deleteWritingFile(storeData.id, luid.recordId);
            deleteFileIntegrity(storeData.id, luid.recordId);
            break;
        case -2147352571:
            retval = 5;
            break;
        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
        return retval;
    }
    
    /**
     * transaction終了.
     * 
     * @param commit TRUEの時コミット FALSEの時ロールバック
     */
    @Override
    public int endTransaction(boolean commit) throws RemoteException {
        // Always resumes, suspends and stops the span and logs it, even when endTransactionInner
        // refuses the call because no transaction is open.
        TimeLogger.resumeServiceTime();
        int retval = endTransactionInner(commit);
        TimeLogger.suspendServiceTime();
        
        TimeLogger.stop();
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, String.format("transaction time: %s", TimeLogger.getChangeLoggerTime()));
        }
        
        return retval;
    }
    /**
     * Returns 1 when no transaction is open, the executor or engine is missing, or the task
     * throws. Otherwise it returns the converted engine result. The commit argument is passed
     * through, so the engine commits on true and rolls back on false. The flag is cleared only on
     * 0, so a failed end keeps the transaction open for a retry.
     */
    private int endTransactionInner(boolean commit) throws RemoteException {
        final int methodId = 0x20015;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        if (!isInTransaction) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -1);
            return 1;
        }
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -2);
            return 1;
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -3);
            return 1;
        }
        
        EndTransactionTask task = new EndTransactionTask(
                exec.pfsEngine.getRecordChangeLogger(), commit);
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -4,
                    Utility.getStackTraceAsString(e));
            return 1;
        }
        int retval = Utility.toPFSResult(r);
        if (retval == 0) {
            isInTransaction = false;
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0, Utility.resultToString(r));
        return retval;
    }
    
    /**
     * 指定したレコードの同期ステータスを取得する.
     */
    @Override
    public int getRecordSyncStatus(Uri recordUri) throws RemoteException {
        // Returns 0 for any failure: unknown store, unparsable Luid or a non-zero engine result.
        // Valid states come back shifted by convertRecordState, so 0 is never a real state. The
        // empty index array asks the engine for no property values, only the record state.
        final int methodId = 0x20004;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return 0;
        }
        
        Luid luid = Utility.getLuidFromRecordUri(recordUri, setting);
        if (luid == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return 0;
        }
        
        int[] indexes = new int[0];
        RecordStatus status = new RecordStatus();
        Result r = Utility.checkRecord(storeData.id, luid, indexes, status);
        if (r.value != 0) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 2);
            return 0;
        }
        int retval = convertRecordState(status.state.value);
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
        return retval;
    }
    
    /**
     * Adds one to engine states 0 through 21 and maps anything else to 0. Example: engine state 3
     * returns 4, and engine state 25 returns 0. This offset keeps 0 free for "unknown or error" in
     * getRecordSyncStatus and getRecordsSyncStatus.
     */
    private int convertRecordState(int value) {
        int retval;
        switch (value) {
        case 0:
            retval = 1;
            break;
        case 1:
            retval = 2;
            break;
        case 2:
            retval = 3;
            break;
        case 3:
            retval = 4;
            break;
        case 4:
            retval = 5;
            break;
        case 5:
            retval = 6;
            break;
        case 6:
            retval = 7;
            break;
        case 7:
            retval = 8;
            break;
        case 8:
            retval = 9;
            break;
        case 9:
            retval = 10;
            break;
        case 10:
            retval = 11;
            break;
        case 11:
            retval = 12;
            break;
        case 12:
            retval = 13;
            break;
        case 13:
            retval = 14;
            break;
        case 14:
            retval = 15;
            break;
        case 15:
            retval = 16;
            break;
        case 16:
            retval = 17;
            break;
        case 17:
            retval = 18;
            break;
        case 18:
            retval = 19;
            break;
        case 19:
            retval = 20;
            break;
        case 20:
            retval = 21;
            break;
        case 21:
            retval = 22;
            break;
        default:
            retval = 0;
            break;
        }
        return retval;
    }
    
    /**
     * データストア同期情報をリセットする.
     * 
     * リセット対象のFileパスタイプのフィールドに対応するアップロード用ファイルも削除される.
     */
    @Override
    public int resetAllRecordsSyncStatus(Uri storeUri, Bundle extras) throws RemoteException {
        // Resets the whole store with no property conditions. On success, depending on the reset
        // type, it also clears sessions, writing files, integrity rows and pended records. Returns
        // 1 for an unknown store URI, 6 for one specific engine code and 1 for any other failure.
        final int methodId = 0x20005;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        StoreData storeData = Utility.getStoreDataFromUri(storeUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return 1;
        }
        
        // An empty condition list is used both to collect cleanup files in resetDatastore and as
        // the engine reset filter, so no record is excluded by property values.
        PropertyConditionVec filters = new PropertyConditionVec(
                new PropertyCondition[]{});
        
        ResetType type = null;
        // Public resetType 1 becomes engine type 0 and 2 becomes engine type 1. Any other value,
        // including a missing key, which reads as 0, becomes engine type 2.
        int resetType = extras.getInt("resetType", 0);
        switch (resetType) {
        case 1:
            type = new ResetType(0);
            break;
        case 2:
            type = new ResetType(1);
            break;
        default:
            type = new ResetType(2);
            break;
        }
        
        Result r = resetDatastore(storeData.id, filters, type);
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            // Engine types 0 and 2 (public 1 or default) also wipe the store's session data,
            // writing files, integrity rows and pended rows. Engine type 1 (public 2) keeps them
            // and only removes the cleanup files deleted inside resetDatastore.
            switch (type.value) {
            case 0:
            case 2:
                resetSessionData(storeUri);
                deleteAllWritingFiles(storeData.id);
                deleteFileIntegrityByDatastoreId(storeData.id);
                deleteAllPendedRecords(storeData.id);
                break;
            default:
                break;
            }
            break;
        case -2147352572:
            retval = 6;
            break;
        default:
            retval = 1;
            break;
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
        return retval;
    }
    
    /**
     * Clears both pended tables for the store, so no property row is left without its record row.
     */
    private void deleteAllPendedRecords(int storeId) {
        pendedRecordDatabase.deleteAllByDatastoreId(storeId);
        pendedPropertyDatabase.deleteAllByDatastoreId(storeId);
    }
    
    /**
     * Deletes every listed file first, then drops all the store's path rows.
     */
    private void deleteAllWritingFiles(int storeId) {
        List<String> files = writingFilePathDB.readAll(storeId);
        Utility.deleteFiles(files);
        writingFilePathDB.deleteAll(storeId);
    }
    
    /**
     * A failure is logged but not propagated; resetAllRecordsSyncStatus still returns 0.
     */
    private boolean deleteFileIntegrityByDatastoreId(int datastoreId) {
        boolean retval = fileIntegrityDatabase.deleteByDatastoreId(datastoreId);
        if (!retval && LogUtility.isLoggable()) Log.w(TAG, String.format("fail to delete file integrity by datastoreId: %d.", datastoreId));
        return retval;
    }
    
    /**
     * Passes null as the second argument to resetSessionData; what that selects is defined by the
     * session manager.
     */
    private void resetSessionData(Uri storeUri) throws RemoteException {
        service.getSessionManager().resetSessionData(storeUri, null);
    }
    
    /**
     * Shared engine-call pattern: a missing executor, missing engine, thrown PFSEngineException or
     * null Result all return the same fixed error Result. The callers' switch statements map it to
     * 1. The trace exit codes 0–4 tell the cases apart in logs.
     */
    private Result registerAddRecord(int storeId,
            RecordSummary summary, RegisterType type) {
        final int methodId = 0x20008;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return new Result(-2147483647);
        }
        
        RegisterAddRecordTask task = new RegisterAddRecordTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, summary, type);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 4);
        return r;
    }
    
    private Result registerAddRecords(int storeId,
            RecordSummary[] summaries, IntOut count) {
        final int logId = 0x20016;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 1);
            return new Result(-2147483647);
        }
        
        RegisterAddRecordsTask task = new RegisterAddRecordsTask(
                exec.pfsEngine.getRecordChangeLogger(),
                storeId, summaries, count);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 4);
        return r;
    }
    
    /**
     * Stored file-path values are captured before the replace so the old paths can be compared
     * with the new ones afterwards. Changed files are deleted only when the engine accepted the
     * replace; a failed replace leaves every file in place.
     */
    private Result registerReplaceRecord2(int storeId,
            DataType dataType, RecordSummary summary, RegisterType type) {
        IndexedPropertyValue[] stored = getStoredPropertyFilepathIndexedPropertyValues(storeId, summary.luid);
        Result retval = doRegisterReplaceRecordTask(storeId, summary, type);
        if (Utility.isResultOK(retval)) {
            deleteChangedFiles(dataType, stored, summary.propertyValues);
        }
        return retval;
    }
    
    /**
     * Same executor pattern as registerAddRecord, using RegisterReplaceRecordTask.
     */
    private Result doRegisterReplaceRecordTask(int storeId,
            RecordSummary summary, RegisterType type) {
        final int methodId = 0x2001e;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return new Result(-2147483647);
        }
        
        RegisterReplaceRecordTask task = new RegisterReplaceRecordTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, summary, type);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 4);
        return r;
    }
    
    /**
     * Returns the record's file-path property values, with timestamps removed, or null when the
     * store has no file-path properties, the check fails or no non-null string value exists.
     */
    private IndexedPropertyValue[] getStoredPropertyFilepathIndexedPropertyValues(int storeId, Luid luid) {
        IndexedPropertyValue[] retval = null;
        RecordStatus status = getRecordStatusWithPropertyFilepath(storeId, luid);
        if (status != null) {
            retval = status.propertyValues;
        }
        return retval;
    }
    
    // deletes stored files whose paths were replaced by the newly registered values
    private void deleteChangedFiles(DataType dataType, IndexedPropertyValue[] storedList,
            IndexedPropertyValue[] registerdList) {
        if (storedList == null) {
            return;
        }
        if (registerdList == null) {
            return;
        }
        // A stored value is a deletion candidate when its property descriptor is missing, is not a
        // file path, or is a file path with cleanUp set. File-path properties without cleanUp keep
        // their files.
        List<String> deleteTargets = new ArrayList<String>();
        for (IndexedPropertyValue stored : storedList) {
            Property desc = dataType.properties.get(stored.index);
            if (desc == null || !(desc instanceof PropertyFilePath) || ((PropertyFilePath) desc).cleanUp) {
                // A file is deleted only when the new values hold an entry for the same index with
                // a different string. Example: stored "/d/a.jpg", new "/d/b.jpg" deletes
                // "/d/a.jpg". No new entry for that index, or the same path, deletes nothing.
                IndexedPropertyValue registerd = Utility.getIndexedPropertyValue(registerdList, stored.index);
                if (registerd != null && stored.value.stringValue != null
                        && !stored.value.stringValue.equals(registerd.value.stringValue)) {
                    deleteTargets.add(stored.value.stringValue);
                }
            }
        }
        Utility.deleteFiles(deleteTargets);
    }
    
    private Result registerReplaceRecords(int storeId, DataType dataType,
            RecordSummary[] summaries, IntOut count) {
        List<IndexedPropertyValue[]> storedList = getStoredPropertyFilepathIndexedPropertyValuesList(storeId, summaries);
        Result retval = doRegisterReplaceRecordsTask(storeId, summaries, count);
        deleteChangedFilesList(dataType, storedList, summaries, count);
        return retval;
    }
    
    private Result doRegisterReplaceRecordsTask(int storeId,
            RecordSummary[] summaries, IntOut count) {
        final int logId = 0x200d;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 1);
            return new Result(-2147483647);
        }
        
        RegisterReplaceRecordsTask task = new RegisterReplaceRecordsTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, summaries, count);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 4);
        return r;
    }
    
    private List<IndexedPropertyValue[]> getStoredPropertyFilepathIndexedPropertyValuesList(int storeId,
            RecordSummary[] summaries) {
        List<IndexedPropertyValue[]> retval = new ArrayList<IndexedPropertyValue[]>();
        for (RecordSummary summary : summaries) {
            IndexedPropertyValue[] props = getStoredPropertyFilepathIndexedPropertyValues(storeId, summary.luid);
            retval.add(props);
        }
        return retval;
    }
    
    private void deleteChangedFilesList(DataType dataType, List<IndexedPropertyValue[]> storedList,
            RecordSummary[] summaries, IntOut count) {
        int c = Math.min(count.value, Math.min(storedList.size(), summaries.length));
        for (int i = 0; i < c; i++) {
            deleteChangedFiles(dataType, storedList.get(i), summaries[i].propertyValues);
        }
    }
    
    /**
     * The cleanup file names are read before the engine delete, while the record's values can
     * still be queried. They are deleted only after the engine reports success, so a failed delete
     * keeps the files.
     */
    private Result registerDeleteRecord(int storeId, Luid luid, RegisterType type) {
        List<String> fn = getUploadTempFilenames(storeId, luid);
        Result retval = doRegisterDeleteRecordTask(storeId, luid, type);
        if (Utility.isResultOK(retval)) {
            Utility.deleteFiles(fn);
        }
        return retval;
    }
    
    /**
     * Same executor pattern as registerAddRecord, using RegisterDeleteRecordTask.
     */
    private Result doRegisterDeleteRecordTask(int storeId, Luid luid, RegisterType type) {
        final int methodId = 0x20010;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return new Result(-2147483647);
        }
        
        RegisterDeleteRecordTask task = new RegisterDeleteRecordTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, luid, type);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 4);
        return r;
    }
    
    /**
     * Asks the engine only for the store's cleanup file-path properties and keeps string-typed
     * values (type 4) that are non-null. It returns null, not an empty list, when the store has no
     * cleanup indexes or the record status is rejected.
     */
    private List<String> getUploadTempFilenames(int storeId, Luid luid) {
        final int logId = 0x2001b;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        RecordStatus status = getRecordStatusWithPropertyFilepathCleanUp(storeId, luid);
        if (status == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return null;
        }
        List<String> retval = new ArrayList<String>();
        for (IndexedPropertyValue ipv : status.propertyValues) {
            if (ipv.value.type.value == 4 && ipv.value.stringValue != null) {
                retval.add(ipv.value.stringValue);
            }
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
        return retval;
    }
    
    /**
     * Null when the store has no file-path property indexes, so callers skip the engine query
     * entirely.
     */
    private RecordStatus getRecordStatusWithPropertyFilepath(int storeId, Luid luid) {
        int[] indexes = Utility.getPropertyFilepathIndexesFromStoreId(storeId, setting);
        if (indexes == null) {
            return null;
        }
        return checkRecordOnlyContainingPropertyFilepath(storeId, luid, indexes);
    }
    
    /**
     * Queries the record restricted to the given property indexes. It rejects a failed or empty
     * status, then strips timestamps from the paths in place, so callers compare and delete the
     * plain file paths.
     */
    private RecordStatus checkRecordOnlyContainingPropertyFilepath(int storeId, Luid luid, int[] indexes) {
        RecordStatus status = new RecordStatus();
        Result r = Utility.checkRecord(storeId, luid, indexes, status);
        if (!isValidGetRecordStatusWithPropertyFilepathParams(r, status)) {
            return null;
        }
        removeTimeStampFromFilePathInRecordStatus(status);
        return status;
    }
    
    /**
     * Valid means an OK Result, a non-null propertyValues array, and at least one string value
     * (type 4) that is non-null. A record whose file fields are all empty is therefore treated as
     * having no status, and nothing is deleted for it.
     */
    private boolean isValidGetRecordStatusWithPropertyFilepathParams(Result result, RecordStatus status) {
        boolean retval = true;
        if (!Utility.isResultOK(result)) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format(
                    "fail to get RecordStatus: result = %s", Utility.resultToString(result)));
            retval = false;
        }
        else if (status.propertyValues == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "fail to get RecordStatus: no propertyValues");
            retval = false;
        }
        else {
            // at least one string property with a value is required
            boolean success = false;
            for (IndexedPropertyValue ipv : status.propertyValues) {
                if (ipv.value.type.value == 4 && ipv.value.stringValue != null) {
                    success = true;
                    break;
                }
            }
            if (!success) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "fail to get RecordStatus: no string prop.");
                retval = false;
            }
        }
        return retval;
    }
    
    /**
     * Like getRecordStatusWithPropertyFilepath but limited to properties flagged for cleanup; it
     * backs the delete, purge and reset file removal.
     */
    private RecordStatus getRecordStatusWithPropertyFilepathCleanUp(int storeId, Luid luid) {
        int[] indexes = Utility.getPropertyFilePathCleanUpIndexes(storeId, setting);
        if (indexes == null) {
            return null;
        }
        return checkRecordOnlyContainingPropertyFilepath(storeId, luid, indexes);
    }
    
    private Result registerDeleteRecords(int storeId, Luid[] luids, IntOut count) {
        List<List<String>> fnList = getUploadTempFilenamesList(storeId, luids);
        Result retval = doRegisterDeleteRecordsTask(storeId, luids, count);
        deleteFiles(fnList, count);
        return retval;
    }
    
    private Result doRegisterDeleteRecordsTask(int storeId, Luid[] luids, IntOut count) {
        final int logId = 0x20018;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 1);
            return new Result(-2147483647);
        }
        
        RegisterDeleteRecordsTask task = new RegisterDeleteRecordsTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, luids, count);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 4);
        return r;
    }
    
    private List<List<String>> getUploadTempFilenamesList(int storeId, Luid[] luids) {
        List<List<String>> retval = new ArrayList<List<String>>();
        for (Luid luid : luids) {
            List<String> fn = getUploadTempFilenames(storeId, luid);
            retval.add(fn);
        }
        return retval;
    }
    
    private void deleteFiles(List<List<String>> filenamesList, IntOut count) {
        int c = count.value;
        if (c > filenamesList.size()) {
            c = filenamesList.size();
        }
        for (int i = 0; i < c; i++) {
            Utility.deleteFiles(filenamesList.get(i));
        }
    }
    
    /**
     * Same capture-then-delete-on-success order as registerDeleteRecord.
     */
    private Result purgeRecord(int storeId, Luid luid) {
        List<String> fn = getUploadTempFilenames(storeId, luid);
        Result retval = doPurgeRecordTask(storeId, luid);
        if (Utility.isResultOK(retval)) {
            Utility.deleteFiles(fn);
        }
        return retval;
    }
    
    /**
     * Same executor pattern as registerAddRecord, using PurgeRecordTask.
     */
    private Result doPurgeRecordTask(int storeId, Luid luid) {
        final int methodId = 0x2001c;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return new Result(-2147483647);
        }
        
        PurgeRecordTask task = new PurgeRecordTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, luid);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 4);
        return r;
    }
    
    private Result purgeRecords(int storeId, Luid[] luids, IntOut count) {
        List<List<String>> fnList = getUploadTempFilenamesList(storeId, luids);
        Result retval = doPurgeRecordsTask(storeId, luids, count);
        deleteFiles(fnList, count);
        return retval;
    }
    
    private Result doPurgeRecordsTask(int storeId, Luid[] luids, IntOut count) {
        final int logId = 0x20019;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 1);
            return new Result(-2147483647);
        }
        
        PurgeRecordsTask task = new PurgeRecordsTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, luids, count);
        
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 2,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 3);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 4);
        return r;
    }
    
    /**
     * Collects every cleanup file in the store that matches the filters before the reset runs, and
     * deletes them only if the reset succeeded.
     */
    private Result resetDatastore(int storeId, PropertyConditionVec filters, ResetType type) {
        List<String> fn = getAllUploadTempFilenamesListInDatastore(storeId, filters);
        Result retval = doResetDatastoreTask(storeId, filters, type);
        if (Utility.isResultOK(retval)) {
            Utility.deleteFiles(fn);
        }
        return retval;
    }
    
    /**
     * Runs the reset through Utility rather than the executor pattern used elsewhere, adding only
     * trace logging around it.
     */
    private Result doResetDatastoreTask(int storeId, PropertyConditionVec filters, ResetType type) {
        final int methodId = 0x20012;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        Result retval = Utility.doResetDatastoreTask(storeId, filters, type);
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0, Utility.resultToString(retval));
        return retval;
    }
    
    /**
     * Wraps the given conditions in a PropertyRecordFilter with MatchType(1) and asks for the
     * store's cleanup file-path properties across all matching records. Every string value (type
     * 4) is stripped of its timestamp and collected. Any failure, including a store without
     * cleanup indexes, yields an empty list, so the reset deletes no files.
     */
    private List<String> getAllUploadTempFilenamesListInDatastore(int storeId, PropertyConditionVec conditions) {
        int[] indexes = Utility.getPropertyFilePathCleanUpIndexes(storeId, setting);
        PropertyRecordFilter filter = new PropertyRecordFilter();
        filter.propertyConditions.value = new PropertyConditionVec[]{conditions};
        MatchType type = new MatchType(1);
        RecordStatusVec statuses = new RecordStatusVec();
        Result result = doCheckRecordsByFilterTask(storeId, filter, type, indexes, statuses);
        List<String> retval = new ArrayList<String>();
        if (!Utility.isResultOK(result)) {
            return retval;
        }
        if (statuses.value != null) {
            for (RecordStatus status : statuses.value) {
                if (status != null && status.propertyValues != null) {
                    for (IndexedPropertyValue ipv : status.propertyValues) {
                        if (ipv.value.type.value == 4) {
                            String path = Utility.removeTimeStampFromFilePath(ipv.value.stringValue);
                            retval.add(path);
                        }
                    }
                }
            }
        }
        return retval;
    }
    
    /**
     * Validates the inputs first, then runs CheckRecordsByFilterTask against the engine's
     * record-state provider. Statuses are written into the passed RecordStatusVec. An exception is
     * logged and turned into the fixed error Result, not rethrown.
     */
    private Result doCheckRecordsByFilterTask(int storeId,
            PropertyRecordFilter filter, MatchType matchType,
            int[] indexes, RecordStatusVec statuses) {
        final int logId = 0x2001f;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        if (!isValidDoCheckRecordsByFilterTask(storeId, filter, matchType, indexes, statuses)) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return new Result(-2147483647);
        }
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null || exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
            return new Result(-2147483647);
        }
        Callable<Result> task = new CheckRecordsByFilterTask(
                exec.pfsEngine.getRecordStateProvider(),
                storeId, filter, matchType, indexes, statuses);
        Result retval = null;
        try {
            retval = exec.executeSynchronously(task);
        } catch (PFSEngineException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "fail checkRecordsByFilterTask.", e);
            retval = new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0,
                Utility.resultToString(retval),
                statuses.value == null ? "null" : Integer.toString(statuses.value.length));
        return retval;
    }
    
    /**
     * Rejects any null argument and a store id with no StoreData. The null index array from a
     * store without cleanup properties stops here.
     */
    private boolean isValidDoCheckRecordsByFilterTask(int storeId,
            PropertyRecordFilter filter, MatchType matchType,
            int[] indexes, RecordStatusVec statuses) {
        if (filter == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "isValidDoCheckRecordsByFilterTask: filter is null");
            return false;
        }
        if (matchType == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "isValidDoCheckRecordsByFilterTask: matchType is null");
            return false;
        }
        if (indexes == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "isValidDoCheckRecordsByFilterTask: indexes is null");
            return false;
        }
        if (statuses == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "isValidDoCheckRecordsByFilterTask: statuses is null");
            return false;
        }
        if (Utility.getStoreDataFromStoreId(storeId, setting) == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "isValidDoCheckRecordsByFilterTask: storeId is invalid.");
            return false;
        }
        return true;
    }
    
    /**
     * Collapses createRecordSummary2's two outputs into one code. An explicit error value is
     * returned as is, except that 0 is changed to 1. A null summary with no error is 1. A non-null
     * summary gives 0 and is the only case that fills receiver. Example: an error value of 11
     * returns 11 and leaves receiver.value null.
     */
    private int createRecordSummary(Uri recordUri,
            DataType dataTypeData, ContentValues values, Bundle extras, Receiver<RecordSummary> receiver) {
        Receiver<Integer> result = new Receiver<Integer>();
        RecordSummary summary = createRecordSummary2(recordUri, dataTypeData, values, extras, result);
        int retval = 1;
        if (result.value != null) {
            retval = (result.value != 0 ? result.value : 1);
        }
        else if (summary == null) {
            retval = 1;
        }
        else {
            retval = 0;
        }
        if (retval == 0) {
            receiver.value = summary;
        }
        return retval;
    }
    
    /**
     * Builds the summary in this order: values, Luid, indexed property values, remainder flag with
     * its file check, then size. A null return with errorResult still null means a plain failure,
     * which the wrapper maps to 1. Error 11 means the remainder was requested but no readable file
     * exists, or the estimated file size came out as zero.
     */
    private RecordSummary createRecordSummary2(
            Uri recordUri, DataType dataTypeData, ContentValues values, Bundle extras, Receiver<Integer> errorResult) {
        final int methodId = 0x20006;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        // The resolver is tried again here when values were not passed, so callers that skipped
        // their own read still get content. A failed read ends summary building.
        if (values == null) {
            RechdrRecbodyResolver resolver = service.getRechdrRecbodyResolver();
            values = resolver.readContentValues(recordUri);
            if (values == null) {
                if (LogUtility.isLoggable()) LogUtility.leave(methodId, 3);
                return null;
            }
        }
        
        Luid luid = Utility.getLuidFromRecordUri(recordUri, setting);
        if (luid == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return null;
        }
        
        IndexedPropertyValue[] propertyValues = Utility.getIndexedPropertyValues(dataTypeData, values);
        if (propertyValues == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
            return null;
        }

        List<PropertyFilePath> filePathProperties = Utility.getFilePathProperties(dataTypeData);
        // When the remainder is to be sent, at least one readable file must exist, either among
        // the new values or among the files the engine already holds for this Luid.
        boolean remainder = getIsRemainderUpdated2(recordUri, values, extras);
        if (remainder && !existSendableFile(filePathProperties, values, luid, dataTypeData)) {
            errorResult.value = 11;
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 5);
            return null;
        }
        
        // Size comes from the "estimatedSize" extra when positive; otherwise estimateSize computes
        // it, and may set error 11.
        int size = getEstimatedSize(recordUri, values, filePathProperties, extras, remainder, errorResult);
        if (errorResult.value != null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 4);
            return null;
        }
        
        RecordSummary summary = constructRecordSummary(luid, dataTypeData, propertyValues, remainder, size);
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 2);
        return summary;
    }

    /**
     * Checks the new values first and falls back to the stored paths, so a record whose file did
     * not change still passes.
     */
    private boolean existSendableFile(List<PropertyFilePath> filePathProperties, ContentValues values,
            Luid luid, DataType dataTypeData) {
        boolean retval = false;
        if (existFile(filePathProperties, values)) {
            retval = true;
        }
        else if (existStoredFile(luid, dataTypeData)) {
            retval = true;
        }
        return retval;
    }

    /**
     * Rebuilds the record URI from the Luid to find the store index, then reads the stored
     * file-path values. The result is true if any stored path is readable.
     */
    private boolean existStoredFile(Luid luid, DataType dataType) {
        Uri uri = Utility.getRecordUriFromLuid(luid, setting);
        int storeId = Utility.getDataStoreIndexByUri(setting.setting.dataStores, uri);
        IndexedPropertyValue[] files = getStoredPropertyFilepathIndexedPropertyValues(storeId, luid);
        boolean retval = false;
        if (files != null) {
            for (IndexedPropertyValue file : files) {
                String path = file.value.stringValue;
                if (Utility.canRead(path)) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }
    
    /**
     * An explicit "isRemainderUpdated" extra wins, even when false. Without it, the value comes
     * from getIsRemainderUpdated.
     */
    public boolean getIsRemainderUpdated2(Uri recordUri, ContentValues values, Bundle extras) {
        boolean remainder = false;
        if (extras.containsKey("isRemainderUpdated")) {
            remainder = extras.getBoolean("isRemainderUpdated");
        }
        else {
            remainder = getIsRemainderUpdated(recordUri);
        }
        return remainder;
    }
    
    /**
     * Example: "estimatedSize" of 4096 is used directly. A missing key, 0 or a negative value
     * makes estimateSize compute the size instead.
     */
    public int getEstimatedSize(Uri recordUri, ContentValues values,
            List<PropertyFilePath> filePathProperties, Bundle extras, boolean remainder,
            Receiver<Integer> errorResult) {
        int size = 0;
        if (extras.containsKey("estimatedSize")) {
            size = extras.getInt("estimatedSize");
        }
        if (size <= 0) {
            size = estimateSize(remainder, filePathProperties, values, recordUri, errorResult);
        }
        return size;
    }

    /**
     * datatypeId is stored as the type's index in setting.setting.dataTypes, not its string id.
     * instantTransmitting is always false here.
     */
    private RecordSummary constructRecordSummary(Luid luid, DataType dataTypeData,
            IndexedPropertyValue[] propertyValues, boolean remainder, int size) {
        RecordSummary summary = new RecordSummary();
        summary.luid = luid;
        summary.datatypeId = Utility.getDataTypeIndex(setting.setting.dataTypes, dataTypeData.id);
        summary.estimatedSize = size;
        summary.instantTransmitting = false;
        summary.propertyValues = propertyValues;
        summary.isRemainderUpdated = remainder;
        return summary;
    }

    /**
     * Null entries in the property list are skipped. The result is true as soon as one property's
     * path in values is readable.
     */
    private boolean existFile(List<PropertyFilePath> filePathProperties, ContentValues values) {
        boolean retval = false;
        for (PropertyFilePath property : filePathProperties) {
            if (property == null) {
                continue;
            }
            String path = values.getAsString(property.name);
            if (Utility.canRead(path)) {
                retval = true;
                break;
            }
        }
        return retval;
    }
    
    /**
     * When the remainder is being updated now or the engine already marks it, the size starts at
     * maxObjSize. If the type has file-path properties, the size is instead the sum of its
     * readable files. Example: files of 100 and 250 bytes give 350. If none is readable, the sum
     * is 0 and error 11 is set. Without a remainder, the size comes from
     * getBodySizeFromContentResolver.
     */
    private int estimateSize(boolean remainder, List<PropertyFilePath> filePathProperties,
            ContentValues values, Uri recordUri, Receiver<Integer> errorResult) {
        int retval;
        if (remainder || getCurrentRemainder(recordUri)) {
            retval = setting.syncParam.maxObjSize;
            if (!filePathProperties.isEmpty()) {
                retval = 0;
                for (PropertyFilePath property : filePathProperties) {
                    if (property == null) {
                        continue;
                    }
                    String filePath = values.getAsString(property.name);
                    if (Utility.canRead(filePath)) {
                        retval += Utility.getFileSize(filePath);
                    }
                }
                if (retval == 0) {
                    errorResult.value = 11;
                }
            }
        }
        else {
            retval = getBodySizeFromContentResolver(recordUri);
        }
        return retval;
    }
    
    /**
     * Engine state 0 always counts as no remainder. Other states report the stored
     * isRemainderUpdated flag. An unavailable status is logged and treated as false.
     */
    private boolean getCurrentRemainder(Uri recordUri) {
        RecordStatus status = Utility.getRecordStatus(recordUri, setting);
        boolean retval;
        if (status != null) {
            retval = (status.state.value == 0 ? false : status.isRemainderUpdated);
        }
        else {
            if (LogUtility.isLoggable()) Log.w(TAG, "getCurrentRemainder: fail to get RecordStatus.");
            retval = false;
        }
        return retval;
    }
    
    /**
     * Static, so it can be used without an instance. Only a "force" extra of true selects
     * RegisterType(1); a missing key or false selects RegisterType(0).
     */
    public static RegisterType getRegisterType(Bundle extras) {
        final int methodId = 0x20007;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        if (extras.getBoolean("force", false)) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
            return new RegisterType(1);
        }
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 1);
        return new RegisterType(0);
    }
    
    private int getBodySizeFromContentResolver(Uri recordUri) {
        // not yet supported
        return -1;
    }
    
    private boolean getIsRemainderUpdated(Uri recordUri) {
        // not yet supported
        return true;
    }
    
    /**
     * Gets SyncStatuses of records at once.
     * 
     * @param recordUris target record Uris.
     * 
     * @return SyncStatuses, it has same elements order with parameter recordUris.
     */
    @Override
    public int[] getRecordsSyncStatus(Uri[] recordUris) throws RemoteException {
        final int methodId = 0x20020;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        // for each datastore
        // key:  DataStore's id
        // value: map for check(key: Luid value: index in return array)
        Map<Integer, Map<Luid, Integer>> map = getLuidIndexMap(recordUris);
        if (map == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -1);
            return null;
        }
        
        int[] indexes = new int[] {};
        int[] retval = new int[recordUris.length];
        // Stores are processed independently, so one store's failure does not stop the others.
        for (int storeId : map.keySet()) {
            Map<Luid, Integer> indexMap = map.get(storeId);
            RecordStatusVec status = new RecordStatusVec();
            Luid[] luids = indexMap.keySet().toArray(new Luid[]{});
            Result r = checkRecords(storeId, luids, indexes, status);
            if (r.value != 0
                    || status.value == null) {
                for (Luid luid : luids) {
                    retval[indexMap.get(luid)] = 0;
                }
                continue;
            }
            for (int i = 0; i < status.value.length; i++) {
                RecordStatus rs = status.value[i];
                retval[indexMap.get(luids[i])] = convertRecordState(rs.state.value);
            }
        }
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
        return retval;
    }
    
    /**
     * Builds storeId to (Luid to position in recordUris). Any URI without store data or a parsable
     * Luid makes the whole result null. A later URI whose Luid equals an earlier key replaces that
     * key's index.
     */
    private Map<Integer, Map<Luid, Integer>> getLuidIndexMap(Uri[] recordUris) {
        // key: DataStore id, value: map that key is Luid, value is index of recordUris.
        Map<Integer, Map<Luid, Integer>> retval = new HashMap<Integer, Map<Luid, Integer>>();
        for (int i = 0; i < recordUris.length; i++) {
            Uri recordUri = recordUris[i];
            StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
            if (storeData == null) {
                return null;
            }
            Luid luid = Utility.getLuidFromRecordUri(recordUri, setting);
            if (luid == null) {
                return null;
            }
            Map<Luid, Integer> indexMap = retval.get(storeData.id);
            if (indexMap == null) {
                indexMap = new HashMap<Luid, Integer>();
                retval.put(storeData.id, indexMap);
            }
            indexMap.put(luid, i);
        }
        return retval;
    }
    
    /**
     * Same guard pattern as the other engine helpers, but it runs the task with
     * executeOnThisThread rather than executeSynchronously.
     */
    private Result checkRecords(int storeId, Luid[] luids,
            int[] changeLogs, RecordStatusVec status) {
        final int methodId = 0x20021;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -1);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -2);
            return new Result(-2147483647);
        }
        
        CheckRecordsTask task = new CheckRecordsTask(
                exec.pfsEngine.getRecordStateProvider(),
                storeId, luids, changeLogs, status);
        Result r = null;
        try {
            r = exec.executeOnThisThread(task);
        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -3,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -4);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
        return r;
    }

    /**
     * Gets DatastoreStatus.
     * 
     * @param storeUri target datastore Uri.
     * @param input option for check, contents are Property "checkType" and Property "matchType".
     * @param output return value, has Property "counts", DatastoreStatus#counts is set.
     * 
     * @return state of the datastore, or -1 on error.
     */
    @Override
    public int getDatastoreStatus(Uri storeUri, Bundle input, Bundle output) {
        final int methodId = 0x20023;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);

        StoreData storeData = Utility.getStoreDataFromUri(storeUri, setting);
        if (storeData == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -1);
            return -1;
        }
        PropertyRecordFilter filter = null;
        int type = input.getInt("matchType");
        MatchType matchType = new MatchType(type);
        type = input.getInt("checkType");
        CheckType checkType = new CheckType(type);
        DatastoreStatus status = new DatastoreStatus();
        
        Result result = checkDatastore(storeData.id, filter, matchType, checkType, status);
        if (result.value != 0) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -3);
            return -1;
        }
        output.putIntArray("counts", status.counts);
        int retval = -1;
        switch (status.state.value) {
        case 0:
            retval = 0;
            break;
        case 1:
            retval = 1;
            break;
        default:
            break;
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
        return retval;
    }

    /**
     * Same executor pattern, using CheckDatastoreTask against the record-state provider. The
     * status is filled in place.
     */
    private Result checkDatastore(int storeId, PropertyRecordFilter filter,
            MatchType matchType, CheckType checkType, DatastoreStatus status) {
        final int logId = 0x20022;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
            return new Result(-2147483647);
        }
        
        CheckDatastoreTask task = new CheckDatastoreTask(
                exec.pfsEngine.getRecordStateProvider(),
                storeId, filter, matchType, checkType, status);
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -3,
                    Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -4);
            return new Result(-2147483647);
        }
        
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
        return r;
    }

    /**
     * Reset records synchronization status and purge property files.
     * 
     * @param recordUris records of which synchronization status to be reset.
     * @param force if true, reset synchronization for uploaded records.
     * 
     * @return each result of operation, it has same elements order with parameter recordUris.
     */
    @Override
    public int[] skeletonizeRecords(Uri[] recordUris, boolean force) throws RemoteException {
        final int methodId = 0x20021;
        if (LogUtility.isLoggable()) LogUtility.enter(methodId);
        
        if (recordUris == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -1);
            return null;
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -2);
            return null;
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -3);
            return null;
        }
        int[] retval = new int[recordUris.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = -2147352572;
        }
        Map<Integer, Map<Luid, Integer>> map = getLuidIndexMap(recordUris);
        if (map == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(methodId, -4);
            return null;
        }
        for (Map.Entry<Integer, Map<Luid, Integer>> entry : map.entrySet()) {
            int storeId = entry.getKey();
            Map<Luid, Integer> luidIndexMap = entry.getValue();
            Luid[] luids = luidIndexMap.keySet().toArray(new Luid[]{});
            
            ResultVec results = new ResultVec();
            ResetRecordsTask task = new ResetRecordsTask(
                    exec.pfsEngine.getRecordChangeLogger(), storeId, luids,
                    new ResetType(1), force, results);
            try {
                exec.executeSynchronously(task);
            }
            catch (PFSEngineException e) {
                if (LogUtility.isLoggable()) LogUtility.leave(methodId, -5,
                    Utility.getStackTraceAsString(e));
                return retval;
            }
            
            if (results.value == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
                        "results is null in resetRecords(storeId=%d)", storeId));
                continue;
            }
            if (results.value.length != luids.length) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
                        "results.length no match in resetRecords(storeId=%d)", storeId));
                continue;
            }
            for (int i = 0; i < luids.length; i++) {
                retval[luidIndexMap.get(luids[i])] = results.value[i].value;
                // Integrity rows are dropped only for records whose reset succeeded.
                if (results.value[i].value == 0) {
                    deleteFileIntegrity(storeId, luids[i].recordId);
                }
            }
        }
        if (LogUtility.isLoggable()) LogUtility.leave(methodId, 0);
        return retval;
    }
    
    /**
     * Gets server's Uris for records.
     * 
     * @param recordUris target records Uris.
     * 
     * @return Uris for records, it has same elements order with parameter recordUris.
     * Each element is null if a Uri is invalid.
     */
    @Override
    public String[] getServerRecordUris(Uri[] recordUris) throws RemoteException {
        final int logId = 0x20024;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        if (recordUris == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return null;
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
            return null;
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -3);
            return null;
        }
        String[] retval = new String[recordUris.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = null;
        }
        Map<Integer, Map<Luid, Integer>> map = getLuidIndexMap(recordUris);
        if (map == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -4);
            return null;
        }
        for (Map.Entry<Integer, Map<Luid, Integer>> entry : map.entrySet()) {
            int storeId = entry.getKey();
            Map<Luid, Integer> luidIndexMap = entry.getValue();
            Luid[] luids = luidIndexMap.keySet().toArray(new Luid[]{});
            
            ResultVec results = new ResultVec();
            StringOptVec uris = new StringOptVec();
            GetServerRecordUrisTask task = new GetServerRecordUrisTask(
                    exec.pfsEngine.getRecordStateProvider(), storeId, luids, results, uris);
            try {
                exec.executeSynchronously(task);
            }
            catch (PFSEngineException e) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, -5,
                    Utility.getStackTraceAsString(e));
                return retval;
            }
            if (results.value == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
                        "results.value is null in getServerRecordUris(storeId=%d)", storeId));
                continue;
            }
            if (uris.value == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
                        "uris.value is null in getServerRecordUris(storeId=%d)", storeId));
                continue;
            }
            if (results.value.length != luids.length) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
                        "results.length no match in getServerRecordUris(storeId=%d)", storeId));
                continue;
            }
            if (uris.value.length != luids.length) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format(
                        "uris.length no match in getServerRecordUris(storeId=%d)", storeId));
                continue;
            }
            for (int i = 0; i < luids.length; i++) {
                retval[luidIndexMap.get(luids[i])] = uris.value[i];
            }
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
        return retval;
    }
    
    /**
     * Rewrites each value's string in place, so the status passed in is changed. A null status is
     * ignored.
     */
    private void removeTimeStampFromFilePathInRecordStatus(RecordStatus status) {
        if (status != null) {
            for (IndexedPropertyValue v : status.propertyValues) {
                v.value.stringValue = Utility.removeTimeStampFromFilePath(v.value.stringValue);
            }
        }
    }

    /**
     * コンフリクト解決時の処理.
     */
    private int registerResolveCollision(Uri sourceUri, Luid targetLuid, ContentValues values, Bundle extras)
            throws RemoteException {
        final int logId = 0x20025;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        String dataTypeId = extras.getString("dataTypeId");
        DataType dataType = getDataType(sourceUri, dataTypeId); // don't depend on "values"
        StoreData sourceData = Utility.getStoreDataFromUri(sourceUri, setting);
        ResolveCollisionType type = getResolveCollisionType(extras);
        if (!isValidRegisterResolveCollision(dataType, sourceData, targetLuid, type)) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return 2;
        }
        RecordSummary summary = null;
        // The pending-conflict paths pass null values, so they register the resolution without a
        // replacement record. The both-win path passes client values.
        if (values != null && type.value != 1) {
            Receiver<RecordSummary> receiver = new Receiver<RecordSummary>();
            int result = createRecordSummary(sourceUri, dataType, values, extras, receiver);
            switch (result) {
            case 0:
                summary = receiver.value;
                break;
            default:
                if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
                return result;
            }
        }
        ResolveCollisionSummary collisionSummary = new ResolveCollisionSummary();
        collisionSummary.type = type;
        // The source Luid comes from the URI; the target Luid is supplied by the caller, for
        // example from the pended database.
        collisionSummary.sourceLuid = Utility.getLuidFromRecordUri(sourceUri, setting);
        collisionSummary.targetLuid = targetLuid;
        collisionSummary.replacedRecordSummary = summary;
        Result result = registerResolveCollisionInner2(sourceData.id, collisionSummary);
        int retval = 1;
        switch (result.value) {
        case 0:
            retval = 0;
            break;
        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0,
            Integer.toHexString(result.value));
        return retval;
    }
    
    /**
     * Checks in order data type, store, target Luid and type, logging the first one missing at
     * DEBUG.
     */
    private boolean isValidRegisterResolveCollision(DataType dataType, StoreData sourceData,
            Luid targetLuid, ResolveCollisionType type) {
        if (dataType == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveCollision: dataType is null.");
            return false;
        }
        if (sourceData == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveCollision: sourceData is null.");
            return false;
        }
        if (targetLuid == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveCollision: targetLuid is null.");
            return false;
        }
        if (type == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveCollision: type is null.");
            return false;
        }
        return true;
    }

    /**
     * Returns null when the key is absent or holds an unknown value, which
     * isValidRegisterResolveCollision turns into 2.
     */
    private ResolveCollisionType getResolveCollisionType(Bundle extras) {
        ResolveCollisionType retval = null;
        if (extras.containsKey("resolveCollisionType")) {
            int type = extras.getInt("resolveCollisionType");
            switch (type) {
            case RESOLVECOLLISION_CLIENTWIN:
                retval = new ResolveCollisionType(0);
                break;
            case RESOLVECOLLISION_SERVERWIN:
                retval = new ResolveCollisionType(1);
                break;
            case RESOLVECOLLISION_BOTHWIN:
                retval = new ResolveCollisionType(2);
                break;
            default:
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "unknown ResolveCollisionType: " + type);
                break;
            }
        }
        return retval;
    }

    /**
     * Same executor pattern, using RegisterResolveCollisionTask.
     */
    private Result registerResolveCollisionInner2(int storeId, ResolveCollisionSummary summary)
            throws RemoteException {
        final int logId = 0x20026;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
            return new Result(-2147483647);
        }
        RegisterResolveCollisionTask task = new RegisterResolveCollisionTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, summary);
        Result result;
        try {
            result = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -3,
                Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        if (result == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -4);
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
        return result;
    }

    /**
     * 重複解決時の処理.
     */
    private int registerResolveDuplication(Uri sourceUri, Luid targetLuid, ContentValues values, Bundle extras)
            throws RemoteException {
        // Same flow as registerResolveCollision, using the "resolveDuplicationType" extra and a
        // ResolveDuplicationSummary.
        final int logId = 0x20027;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        String dataTypeId = extras.getString("dataTypeId");
        DataType dataType = getDataType(sourceUri, dataTypeId); // don't depend on "values"
        StoreData sourceData = Utility.getStoreDataFromUri(sourceUri, setting);
        ResolveDuplicationType type = getResolveDuplicationType(extras);
        if (!isValidRegisterResolveDuplication(dataType, sourceData, targetLuid, type)) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return 2;
        }
        RecordSummary summary = null;
        if (values != null && type.value != 1) {
            Receiver<RecordSummary> receiver = new Receiver<RecordSummary>();
            int result = createRecordSummary(sourceUri, dataType, values, extras, receiver);
            switch (result) {
            case 0:
                summary = receiver.value;
                break;
            default:
                if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
                return result;
            }
        }
        ResolveDuplicationSummary dupSummary = new ResolveDuplicationSummary();
        dupSummary.type = type;
        dupSummary.sourceLuid = Utility.getLuidFromRecordUri(sourceUri, setting);
        dupSummary.targetLuid = targetLuid;
        dupSummary.replacedRecordSummary = summary;
        Result result = registerResolveDuplicationInner2(sourceData.id, dupSummary);
        int retval = 1;
        switch (result.value) {
        case 0:
            retval = 0;
            break;
        default:
            retval = 1;
            break;
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0,
            Integer.toHexString(result.value));
        return retval;
    }
    
    /**
     * Same checks as isValidRegisterResolveCollision, with duplication wording in the logs.
     */
    private boolean isValidRegisterResolveDuplication(DataType dataType, StoreData sourceData,
            Luid targetLuid, ResolveDuplicationType type) {
        if (dataType == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveDuplication: dataType is null.");
            return false;
        }
        if (sourceData == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveDuplication: sourceData is null.");
            return false;
        }
        if (targetLuid == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveDuplication: targetLuid is null.");
            return false;
        }
        if (type == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "registerResolveDuplication: type is null.");
            return false;
        }
        return true;
    }
    
    /**
     * Accepts 0, 1 and 3. Any other value, including 2, or a missing key returns null.
     */
    private ResolveDuplicationType getResolveDuplicationType(Bundle extras) {
        ResolveDuplicationType retval = null;
        if (extras.containsKey("resolveDuplicationType")) {
            int type = extras.getInt("resolveDuplicationType");
            switch (type) {
            case RESOLVEDUPLICATION_CLIENTWIN:
                retval = new ResolveDuplicationType(0);
                break;
            case RESOLVEDUPLICATION_SERVERWIN:
                retval = new ResolveDuplicationType(1);
                break;
            case RESOLVEDUPLICATION_BOTHWIN:
                retval = new ResolveDuplicationType(3);
                break;
            default:
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "unknown ResolveDuplicationType: " + type);
                break;
            }
        }
        return retval;
    }
    /**
     * Same executor pattern, using RegisterResolveDuplicationTask.
     */
    private Result registerResolveDuplicationInner2(int storeId, ResolveDuplicationSummary summary)
            throws RemoteException {
        final int logId = 0x20028;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -2);
            return new Result(-2147483647);
        }
        RegisterResolveDuplicationTask task = new RegisterResolveDuplicationTask(
                exec.pfsEngine.getRecordChangeLogger(), storeId, summary);
        Result result;
        try {
            result = exec.executeSynchronously(task);
        }
        catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -3,
                Utility.getStackTraceAsString(e));
            return new Result(-2147483647);
        }
        if (result == null) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -4);
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
        return result;
    }


    /**
     * Gets list of pended records and pending reasons.
     * 
     * @param storeUri datastore Uri 
     * @param startIndex
     * @param count
     * @param outList
     * @return success or error code
     */
    @Override
    public int listPendedRecords(Uri storeUri, int startIndex, int count,
            List<PendedRecordInformation> outList) throws RemoteException {
        // Returns 2 for an unknown store, null URI, negative startIndex or null list; count is not
        // checked here. A failed database read returns 1. Otherwise the result comes from
        // generatePendedRecordInfo.
        final int logId = 0x2002a;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        StoreData storeData = Utility.getStoreDataFromUri(storeUri, setting);
        if (storeData == null || !isValidListPendedRecords(storeUri, startIndex, count, outList)) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
            return 2;
        }
        List<PendedRecordState> pendedRecordStates = new ArrayList<PendedRecordState>();
        int retval;
        if (pendedRecordDatabase.list(storeData.id, startIndex, count, pendedRecordStates)) {
            retval = generatePendedRecordInfo(pendedRecordStates, outList);
        }
        else {
            retval = 1;
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0,
                Integer.toHexString(retval));
        return retval;
    }
    
    /**
     * Checks storeUri, startIndex and list in that order and logs the first problem.
     */
    private boolean isValidListPendedRecords(Uri storeUri, int startIndex,
            int count, List<PendedRecordInformation> list) {
        boolean retval;
        if (storeUri == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "listPendedRecords: storeUri is null.");
            retval = false;
        }
        else if (startIndex < 0) {
            if (LogUtility.isLoggable()) Log.w(TAG, "listPendedRecords: startIndex is a negative number.");
            retval = false;
        }
        else if (list == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "listPendedRecords: list is null.");
            retval = false;
        }
        else {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Builds the whole list before touching outList, so outList is appended to only when every row
     * converts. Any row without property values or without a resolvable source Luid returns 1 and
     * leaves outList unchanged. An empty page returns 5.
     */
    private int generatePendedRecordInfo(List<PendedRecordState> pendedRecordStates,
            List<PendedRecordInformation> outList) {
        List<PendedRecordInformation> list = new ArrayList<PendedRecordInformation>(pendedRecordStates.size());
        for (PendedRecordState state : pendedRecordStates) {
            ContentValues values = new ContentValues();
            if (pendedPropertyDatabase.getContentValues(state.datastoreId, state.targetId, values)) {
                PendedRecordInformation info = generatePendedRecordInformation(state, values);
                if (info != null) {
                    list.add(info);
                }
                else {
                    if (LogUtility.isLoggable()) Log.e(TAG, "generatePendedRecordInformation return null");
                    return 1;
                }
            }
            else {
                if (LogUtility.isLoggable()) Log.e(TAG, "PendedPropertyDatabase.getContentValues is failed: " + state.targetId);
                return 1;
            }
        }
        int retval;
        if (list.isEmpty()) {
            retval = 5;
        }
        else {
            outList.addAll(list);
            retval = 0;
        }
        return retval;
    }
    
    /**
     * The record URI is rebuilt from the stored source Luid string. A Luid that no longer maps to
     * a URI makes the whole listing fail.
     */
    private PendedRecordInformation generatePendedRecordInformation(PendedRecordState state,
            ContentValues values) {
        Uri targetUri = Utility.getRecordUriFromLuidString(state.sourceId, setting);
        if (targetUri == null) {
            if (LogUtility.isLoggable()) Log.e(TAG, "unknown LuId: " + state.sourceId);
            return null;
        }
        PendedRecord record = new PendedRecord(targetUri, state.pendedReason);
        PendedRecordInformation retval = new PendedRecordInformation(record, values);
        return retval;
    }
    
    /**
     * Registers a method to resolve pending conflict.
     * 
     * @param pendedRecord target pended record.
     * @param extras option information.
     * @return success or error code.
     */
    @Override
    public int registerResolvePendingConflict(PendedRecord pendedRecord, Bundle extras) throws RemoteException {
        // Looks up the server-side Luid first, because the checks need it. Then it registers the
        // engine resolution and, on success, rewrites the app record as the chosen side requires
        // and deletes the pended rows. Returns 2 for bad input, 5 when no server Luid is pended,
        // or the first failing step's code.
        final int logId = 0x2002b;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        Luid serverRecordLuid = getServerRecordLuid(pendedRecord);
        int checkResult = checkRegisterResolvePendingConflictData(pendedRecord, serverRecordLuid, extras);
        int retval;
        if (checkResult != 0) {
            retval = checkResult;
        }
        else {
            retval = registerResolvePendingConflictInner(pendedRecord, serverRecordLuid, extras);
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0, Integer.toHexString(retval));
        return retval;
    }

    /**
     * Checks in this order: null record 2, null extras 2, bad type 2, missing server Luid 5.
     */
    private int checkRegisterResolvePendingConflictData(PendedRecord pendedRecord,
            Luid serverRecordLuid, Bundle extras) {
        int retval;
        if (pendedRecord == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflict: pendedRecord is null.");
            retval = 2;
        }
        else if (extras == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflict: extras is null.");
            retval = 2;
        }
        else if (!isValidResolvePendingConflictType(extras)) {
            retval = 2;
        }
        else if (serverRecordLuid == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflict: servreRecordLuid is not found.");
            retval = 5;
        }
        else {
            retval = 0;
        }
        return retval;
    }
    
    /**
     * Only 0 and 1 are valid here. Type 2 is rejected, and both-win has its own entry point,
     * registerResolvePendingConflictBothWin.
     */
    private boolean isValidResolvePendingConflictType(Bundle extras) {
        boolean retval;
        if (!extras.containsKey("resolvePendingConflictType")) {
            if (LogUtility.isLoggable()) Log.w(TAG, "isValidResolvePendingConflictType: extras has no ResolvePendingConflictType.");
            retval = false;
        }
        else {
            int type = extras.getInt("resolvePendingConflictType");
            switch (type) {
            case 0:
            case 1:
                retval = true;
                break;
            case 2:
                retval = false;
                break;
            default:
                if (LogUtility.isLoggable()) Log.w(TAG, "isValidResolvePendingConflictType: extras has unknown ResolvePendingConflictType: " + type);
                retval = false;
                break;
            }
        }
        return retval;
    }

    /**
     * The engine is told first. The local records and pended rows change only if that registration
     * returned 0.
     */
    private int registerResolvePendingConflictInner(PendedRecord pendedRecord,
            Luid serverRecordLuid, Bundle extras) throws RemoteException {
        int result = registerResolvePendingConflictByPendedReason(
                pendedRecord.targetUri, serverRecordLuid, pendedRecord.pendedReason, extras);
        int retval;
        if (result == 0) {
            retval = regulatePendedRecordStatesAfterRegister(pendedRecord, serverRecordLuid, extras);
        }
        else {
            retval = result;
        }
        return retval;
    }
    
    /**
     * The type was validated earlier as 0 or 1. Pended rows are deleted only if the record rewrite
     * succeeded, so a failed rewrite leaves the conflict listed.
     */
    private int regulatePendedRecordStatesAfterRegister(PendedRecord pendedRecord,
            Luid serverRecordLuid, Bundle extras) throws RemoteException {
        int resolvePendingType = extras.getInt("resolvePendingConflictType");
        boolean success = regulatePendedRecord(pendedRecord, serverRecordLuid, resolvePendingType, extras);        
        if (success) {
            success = deleteFromPendedDBs(pendedRecord, serverRecordLuid);
        }
        int retval;
        if (success) {
            retval = 0;
        }
        else {
            retval = 1;
        }
        return retval;
    }
    
    /**
     * Dispatches on the pending resolution type; other values are logged and fail.
     */
    private boolean regulatePendedRecord(PendedRecord pendedRecord,
            Luid serverRecordLuid, int resolvePendingType, Bundle extras)
                    throws RemoteException {
        boolean retval;
        switch (resolvePendingType) {
        case 0:
            retval = regulatePendedRecordByClientWin(pendedRecord, serverRecordLuid);
            break;
        case 1:
            retval = regulatePendedRecordByServerWin(pendedRecord, serverRecordLuid, extras);
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "regulatePendedRecordByResolvePendedConflictType: invalid ResolvePendedConflictType = " + resolvePendingType);
            retval = false;
            break;
        }
        return retval;
    }

    /**
     * Loads the pended server properties, then acts by reason. Reasons 0 and 3 swap Luids and
     * rewrite the existing client record with the server values. Reason 1 needs no local change.
     * Reason 2 inserts a new app record from the server values and gives it the server Luid.
     */
    private boolean regulatePendedRecordByServerWin(PendedRecord pendedRecord,
            Luid serverRecordLuid, Bundle extras) throws RemoteException {
        ContentValues serverProperties = new ContentValues();
        getServerRecordProperties(pendedRecord, serverRecordLuid, serverProperties);
        boolean retval;
        switch (pendedRecord.pendedReason) {
        case 0:
        case 3:
            retval = swapLuidAndUpdateRecord(pendedRecord.targetUri, serverRecordLuid,
                    serverProperties, extras);
            break;
        case 1:
            retval = true;
            break;
        case 2:
            retval = insertRecordAndSwapLuid(pendedRecord.targetUri, serverRecordLuid,
                    serverProperties, extras);
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "regulatePendedRecordByServerWin: invalid PendedReason = " + pendedRecord.pendedReason);
            retval = false;
            break;
        }
        return retval;
    }
    
    /**
     * Reads the pended server values by store index and server record id. The database call's
     * success flag is not checked, so a failed read leaves serverProperties empty.
     */
    private void getServerRecordProperties(PendedRecord pendedRecord,
            Luid serverRecordLuid, ContentValues serverProperties) {
        int storeId = Utility.getDataStoreIndexByUri(setting.setting.dataStores, pendedRecord.targetUri);
        pendedPropertyDatabase.getContentValues(storeId, serverRecordLuid.recordId, serverProperties);
    }

    /**
     * Client-win needs no local change for reasons 0 to 3; the engine registration already carries
     * the decision. Other reasons fail.
     */
    private boolean regulatePendedRecordByClientWin(PendedRecord pendedRecord,
            Luid serverRecordLuid) throws RemoteException {
        boolean retval;
        switch (pendedRecord.pendedReason) {
        case 0:
        case 1:
        case 2:
        case 3:
            retval = true;
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "regulatePendedRecordByClientWin: invalid PendedReason = " + pendedRecord.pendedReason);
            retval = false;
            break;
        }
        return retval;
    }

    /**
     * Reasons 0, 1 and 2 are registered as collisions and reason 3 as a duplication. Fresh extras
     * are built for either, carrying only the data type, remainder and size keys plus the mapped
     * type. Other reasons return 1.
     */
    private int registerResolvePendingConflictByPendedReason(Uri clientRecordUri, Luid serverRecordLuid,
            int pendedReason, Bundle extras)
                    throws RemoteException {
        int retval;
        switch (pendedReason) {
        case 0:
        case 1:
        case 2:
            Bundle collisionExtras = new Bundle();
            createCollisionExtras(extras, collisionExtras);
            retval = registerResolveCollision(clientRecordUri, serverRecordLuid, null, collisionExtras);
            break;
        case 3:
            Bundle duplicationExtras = new Bundle();
            createDuplicationExtras(extras, duplicationExtras);
            retval = registerResolveDuplication(clientRecordUri, serverRecordLuid, null, duplicationExtras);
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflictByPendedReason: unknown PendedReason: " + pendedReason);
            retval = 1;
            break;
        }
        return retval;
    }

    /**
     * The server Luid is the pended database's target id for this store, client record id and
     * reason. It is null when the record is null, its URI has no Luid or no row matches.
     */
    private Luid getServerRecordLuid(PendedRecord pendedRecord) {
        if (pendedRecord == null) {
            return null;
        }
        int storeId = Utility.getDataStoreIndexByUri(setting.setting.dataStores, pendedRecord.targetUri);
        Luid srcLuid = Utility.getLuidFromRecordUri(pendedRecord.targetUri, setting);
        if (srcLuid == null) {
            return null;
        }
        String targetId = pendedRecordDatabase.getTargetId(storeId, srcLuid.recordId, pendedRecord.pendedReason);
        Luid retval;
        if (targetId != null) {
            retval = new Luid(targetId);
        }
        else {
            retval = null;
        }
        return retval;
    }
    
    /**
     * Copies the base keys and sets "resolveCollisionType" from the pending type: 0 to client-win,
     * 1 to server-win, 2 to both-win. Unknown values fall back to client-win.
     */
    private void createCollisionExtras(Bundle baseExtras, Bundle targetExtras) {
        createTargetExtras(baseExtras, targetExtras);
        int resolveCollisionType = getResolveCollisionTypeForPending(baseExtras);
        targetExtras.putInt("resolveCollisionType", resolveCollisionType);
    }
    
    private int getResolveCollisionTypeForPending(Bundle extras) {
        int resolvePendingType = extras.getInt("resolvePendingConflictType");
        int retval;
        switch (resolvePendingType) {
        case 0:
            retval = RESOLVECOLLISION_CLIENTWIN;
            break;
        case 1:
            retval = RESOLVECOLLISION_SERVERWIN;
            break;
        case 2:
            retval = RESOLVECOLLISION_BOTHWIN;
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "getResolveCollisionType: unknown resolvePendingType: " + resolvePendingType);
            retval = RESOLVECOLLISION_CLIENTWIN;
            break;
        }
        return retval;
    }
    
    private void createDuplicationExtras(Bundle baseExtras, Bundle targetExtras) {
        createTargetExtras(baseExtras, targetExtras);
        int resolveDuplicationType = getResolveDuplicationTypeForPending(baseExtras);
        targetExtras.putInt("resolveDuplicationType", resolveDuplicationType);
    }
    
    /**
     * Maps pending type 0 to client-win and 1 to server-win. Every other value falls back to
     * client-win with a warning.
     */
    private int getResolveDuplicationTypeForPending(Bundle extras) {
        int resolvePendingType = extras.getInt("resolvePendingConflictType");
        int retval;
        switch (resolvePendingType) {
        case 0:
            retval = RESOLVEDUPLICATION_CLIENTWIN;
            break;
        case 1:
            retval = RESOLVEDUPLICATION_SERVERWIN;
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "getResolveDuplicationType: unknown resolvePendingType: " + resolvePendingType);
            retval = RESOLVEDUPLICATION_CLIENTWIN;
            break;
        }
        return retval;
    }
    
    /**
     * "dataTypeId" is always copied, as null if absent. "isRemainderUpdated" and "estimatedSize"
     * are copied only when present, so summary building still falls back to its defaults.
     */
    private void createTargetExtras(Bundle baseExtras, Bundle targetExtras) {
        String dataTypeId = baseExtras.getString("dataTypeId");
        targetExtras.putString("dataTypeId", dataTypeId);
        if (baseExtras.containsKey("isRemainderUpdated")) {
            boolean remainder = baseExtras.getBoolean("isRemainderUpdated");
            targetExtras.putBoolean("isRemainderUpdated", remainder);
        }
        if (baseExtras.containsKey("estimatedSize")) {
            int size = baseExtras.getInt("estimatedSize");
            targetExtras.putInt("estimatedSize", size);
        }
    }
    
    /**
     * If the client record's converted status is 1 (engine state 0), the server Luid is simply
     * renamed to the client Luid. Otherwise the two Luids are exchanged through swapLuids2.
     * Success is an engine result of 0.
     */
    private boolean swapLuids(Uri clientRecordUri, Luid serverLuid) throws RemoteException {
        int storeId = Utility.getDataStoreIndexByUri(setting.setting.dataStores, clientRecordUri);
        Luid clientLuid = Utility.getLuidFromRecordUri(clientRecordUri, setting);
        int status = getRecordSyncStatus(clientRecordUri);
        Result result;
        if (status == 1) {
            result = updateLuid(storeId, serverLuid, clientLuid);
        }
        else {
            result = swapLuids2(storeId, clientLuid, serverLuid);
        }
        boolean retval = (result.value == 0);
        return retval;
    }
    
    // swaps the two Luids through a temporary Luid, undoing earlier steps on failure
    private Result swapLuids2(int storeId, Luid clientLuid, Luid serverLuid) {
        Luid swapDummayLuid = new Luid("_swapTmp");
        // Example with client C and server S: C becomes the temporary Luid, S becomes C, then the
        // temporary Luid becomes S. A failure at step two renames the temporary Luid back to C. A
        // failure at step three renames C back to S and the temporary Luid back to C, restoring
        // the starting state when those undo calls succeed.
        Result result1 = updateLuid(storeId, clientLuid, swapDummayLuid);
        if (result1.value != 0) {
            return result1;
        }
        Result result2 = updateLuid(storeId, serverLuid, clientLuid);
        if (result2.value != 0) {
            updateLuid(storeId, swapDummayLuid, clientLuid);
            return result2;
        }
        Result result3 = updateLuid(storeId, swapDummayLuid, serverLuid);
        if (result3.value != 0) {
            updateLuid(storeId, clientLuid, serverLuid);
            updateLuid(storeId, swapDummayLuid, clientLuid);
            return result3;
        }
        return new Result(0);
    }
    
    /**
     * Thin wrapper adding trace logging around Utility.updateLuid.
     */
    private Result updateLuid(int storeId, Luid oldLuid, Luid newLuid) {
        final int logId = 0x20029;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        Result result = Utility.updateLuid(storeId, oldLuid, newLuid);
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0);
        return result;
    }

    /**
     * Removes the pended record row first and the pended property row only if that succeeded. It
     * returns false if either delete fails.
     */
    private boolean deleteFromPendedDBs(PendedRecord pendedRecord, Luid targetLuid) {
        StoreData storeData = Utility.getStoreDataFromUri(pendedRecord.targetUri, setting);
        Luid sourceLuid = Utility.getLuidFromRecordUri(pendedRecord.targetUri, setting);
        boolean success = pendedRecordDatabase.delete(storeData.id, sourceLuid.recordId,
                targetLuid.recordId, pendedRecord.pendedReason);
        if (success) {
            success = pendedPropertyDatabase.delete(storeData.id, targetLuid.recordId);
        }
        return success;
    }

    /**
     * Registers a method to resolve pending conflict.
     * 
     * @param pendedRecord target pended record.
     * @param values client record values; if null, this works as registerResolvePendingConflict.
     * @param extras option information.
     * @return success or error code.
     */
    @Override
    public int registerResolvePendingConflictByMerge(
            PendedRecord pendedRecord, ContentValues values, Bundle extras)
                    throws RemoteException {
        // With null values this behaves exactly like registerResolvePendingConflict. With values,
        // it registers the same engine resolution and then writes the merged values into the local
        // records.
        final int logId = 0x2002c;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        int retval;
        if (values == null) {
            retval = registerResolvePendingConflict(pendedRecord, extras);
        }
        else {
            Luid serverRecordLuid = getServerRecordLuid(pendedRecord);
            int checkResult = checkRegisterResolvePendingConflictByMergeData(pendedRecord, serverRecordLuid, extras);
            if (checkResult != 0) {
                retval = checkResult;
            }
            else {
                retval = registerResolvePendingConflictByMergeInner(pendedRecord, serverRecordLuid, values, extras);
            }
        }

        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0, Integer.toHexString(retval));
        return retval;
    }

    /**
     * Same checks as the non-merge path, but a missing server Luid is reported before a null
     * extras Bundle.
     */
    private int checkRegisterResolvePendingConflictByMergeData(PendedRecord pendedRecord,
            Luid serverRecordLuid, Bundle extras) {
        int retval;
        if (pendedRecord == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflictByMerge: pendedRecord is null.");
            retval = 2;
        }
        else if (serverRecordLuid == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflictByMerge: servreRecordLuid is not found.");
            retval = 5;
        }
        else if (extras == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflictByMerge: extras is null.");
            retval = 2;
        }
        else if (!isValidResolvePendingConflictType(extras)) {
            retval = 2;
        }
        else {
            retval = 0;
        }
        return retval;
    }
    
    /**
     * As registerResolvePendingConflictInner, but the local rewrite uses the caller's merged
     * values.
     */
    private int registerResolvePendingConflictByMergeInner(PendedRecord pendedRecord,
            Luid serverRecordLuid, ContentValues values, Bundle extras)
                    throws RemoteException {
        int result = registerResolvePendingConflictByPendedReason(
            pendedRecord.targetUri, serverRecordLuid, pendedRecord.pendedReason, extras);
        int retval;
        if (result == 0) {
            retval = regulatePendedRecordStatesAfterRegisterByMerge(pendedRecord, serverRecordLuid, values, extras);
        }
        else {
            retval = result;
        }
        return retval;
    }
    
    /**
     * The local rewrite must succeed before the pended rows are removed; any failure returns 1.
     */
    private int regulatePendedRecordStatesAfterRegisterByMerge(PendedRecord pendedRecord,
            Luid serverRecordLuid, ContentValues values, Bundle extras)
                    throws RemoteException {
        int resolvePendingType = extras.getInt("resolvePendingConflictType");
        boolean success = regulatePendedRecordByMerge(pendedRecord, serverRecordLuid, resolvePendingType, extras, values);
        if (success) {
            success = deleteFromPendedDBs(pendedRecord, serverRecordLuid);
        }
        int retval;
        if (success) {
            retval = 0;
        }
        else {
            retval = 1;
        }
        return retval;
    }
    
    /**
     * Dispatches on the validated pending type to the merge variants of client-win and server-win.
     */
    private boolean regulatePendedRecordByMerge(PendedRecord pendedRecord,
            Luid serverRecordLuid, int resolvePendingType, Bundle extras, ContentValues values)
                    throws RemoteException {
        boolean retval;
        switch (resolvePendingType) {
        case 0:
            retval = regulatePendedRecordByMergeByClientWin(pendedRecord, serverRecordLuid, extras, values);
            break;
        case 1:
            retval = regulatePendedRecordByMergeByServerWin(pendedRecord, serverRecordLuid, extras, values);
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "regulatePendedRecordByResolvePendedConflictType: invalid ResolvePendedConflictType = " + resolvePendingType);
            retval = false;
            break;
        }
        return retval;
    }

    /**
     * The server values are loaded, then overlaid by the caller's values, so keys present in both
     * take the caller's value. Example: server {title: "A", size: 5} with values {title: "B"}
     * gives {title: "B", size: 5}. The reason dispatch then matches the non-merge server-win path.
     */
    private boolean regulatePendedRecordByMergeByServerWin(PendedRecord pendedRecord,
            Luid serverRecordLuid, Bundle extras, ContentValues values) throws RemoteException {
        ContentValues serverProperties = new ContentValues();
        getServerRecordProperties(pendedRecord, serverRecordLuid, serverProperties);
        if (values != null) {
            serverProperties.putAll(values);
        }
        boolean retval;
        switch (pendedRecord.pendedReason) {
        case 0:
        case 3:
            retval = swapLuidAndUpdateRecord(pendedRecord.targetUri, serverRecordLuid,
                    serverProperties, extras);
            break;
        case 1:
            retval = true;
            break;
        case 2:
            retval = insertRecordAndSwapLuid(pendedRecord.targetUri, serverRecordLuid,
                    serverProperties, extras);
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "regulatePendedRecordByMergeByServerWinAndPendedReason: invalid PendedReason = " + pendedRecord.pendedReason);
            retval = false;
            break;
        }
        return retval;
    }
    
    /**
     * The Luids are swapped first, so the engine update that follows registers under the Luid the
     * record now holds. The app record is then updated only if the engine update returned 0.
     */
    private boolean swapLuidAndUpdateRecord(Uri targetUri, Luid serverRecordLuid,
            ContentValues values, Bundle extras) throws RemoteException {
        boolean success = swapLuids(targetUri, serverRecordLuid);
        if (success) {
            success = updatePFSEngineAndUpdateApplicationRecord(targetUri, values, extras);
        }
        return success;
    }

    /**
     * Inserts a new app record under the client record's store URI and hands the server Luid to
     * the new URI. It then registers an update in the engine for the new record with the same
     * values. The app record already holds those values, so no app-side update follows.
     */
    private boolean insertRecordAndSwapLuid(Uri targetUri, Luid serverRecordLuid,
            ContentValues values, Bundle extras) throws RemoteException {
        ContentResolver resolver = service.getContentResolver();
        Uri storeUri = Utility.getStoreUriFromUri(targetUri);
        Uri newUri = resolver.insert(storeUri, values);
        boolean success = swapLuids(newUri, serverRecordLuid);
        if (success) {
            success = updatePFSEngineRecord(newUri, values, extras);
        }
        return success;
    }

    /**
     * Reasons 0, 1 and 3 write the caller's values into both the engine and the app record. Reason
     * 2 needs no local change.
     */
    private boolean regulatePendedRecordByMergeByClientWin(
            PendedRecord pendedRecord, Luid serverRecordLuid,
            Bundle extras, ContentValues values) throws RemoteException {
        boolean retval;
        switch (pendedRecord.pendedReason) {
        case 0:
        case 1:
        case 3:
            retval = updatePFSEngineAndUpdateApplicationRecord(pendedRecord.targetUri, values, extras);
            break;
        case 2:
            retval = true;
            break;
        default:
            if (LogUtility.isLoggable()) Log.w(TAG, "regulatePendedRecordByMergeByClientWinAndPendedReason: invalid PendedReason = " + pendedRecord.pendedReason);
            retval = false;
            break;
        }
        return retval;
    }
    
    /**
     * Engine first, app record second, and only when the engine accepted the update.
     */
    private boolean updatePFSEngineAndUpdateApplicationRecord(Uri targetUri,
            ContentValues values, Bundle extras) throws RemoteException {
        boolean success = updatePFSEngineRecord(targetUri, values, extras);
        if (success) {
            success = updateApplicationRecord(targetUri, values);
        }
        return success;
    }
    
    /**
     * Reuses registerUpdateRecordInner, so the replace permission, summary rules and file cleanup
     * all apply. Any non-zero code is logged and becomes false.
     */
    private boolean updatePFSEngineRecord(Uri targetUri, ContentValues values, Bundle extras)
            throws RemoteException {
        int result = registerUpdateRecordInner(targetUri, values, extras);
        boolean retval;
        if (result != 0) {
            if (LogUtility.isLoggable()) Log.w(TAG, "updatePFSEngineRecord: registerUpdateRecord failed. " + result);
            retval = false;
        }
        else {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Updates by the URI's last path segment as "_id". Success means at least one row changed, so
     * a record missing from the app's provider returns false.
     */
    private boolean updateApplicationRecord(Uri recordUri, ContentValues values) {
        ContentResolver resolver = service.getContentResolver();
        String id = recordUri.getLastPathSegment();
        String where = "_id=?";
        String[] selectionArgs = new String[]{id}; 
        int count = resolver.update(recordUri, values, where, selectionArgs);
        boolean retval = count > 0;
        return retval;
    }
    
    public int registerResolvePendingConflictBothWin(PendedRecord pendedRecord,
            ContentValues clientValues, ContentValues serverValues, Bundle extras) throws RemoteException {
        final int logId = 0x2002d;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);
        
        int retval;
        if (!isValidRegisterPendingConflictBothWin(pendedRecord, clientValues, serverValues, extras)) {
            retval = 2;
        }
        else {
            retval = registerResolvePendingConflictBothWinInner(
                    pendedRecord, clientValues, serverValues, extras);
        }
        if (LogUtility.isLoggable()) LogUtility.leave(logId, 0, Integer.toHexString(retval));
        return retval;
    }
    
    private boolean isValidRegisterPendingConflictBothWin(PendedRecord pendedRecord,
            ContentValues clientValues, ContentValues serverValues, Bundle extras) {
        boolean retval;
        if (pendedRecord == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflictBothWin: pendedRecord is null.");
            retval = false;
        }
        else if (extras == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "registerResolvePendingConflictBothWin: extras is null.");
            retval = false;
        }
        else {
            retval = true;
        }
        return retval;
    }
    
    private int registerResolvePendingConflictBothWinInner(
            PendedRecord pendedRecord, ContentValues clientValues, ContentValues serverValues, Bundle extras)
                    throws RemoteException {
        int retval;
        switch (pendedRecord.pendedReason) {
        case 0:
        case 3:
            retval = resolvePendingConflictBothWin(pendedRecord, clientValues, serverValues, extras);
            break;
        case 1:
            // The copy gets pending type 0 so validation in registerResolvePendingConflictByMerge
            // passes. The original extras Bundle is not modified.
            Bundle clientWinExtras = changeClientBundleValues(extras);
            clientWinExtras.putInt("resolvePendingConflictType", 0);
            retval = registerResolvePendingConflictByMerge(pendedRecord, clientValues, clientWinExtras);
            break;
        case 2:
            Bundle serverWinExtras = changeServerBundleValues(extras);
            serverWinExtras.putInt("resolvePendingConflictType", 1);
            retval = registerResolvePendingConflictByMerge(pendedRecord, serverValues, serverWinExtras);
            break;
        default:
            if (LogUtility.isLoggable()) Log.e(TAG, "unexpected pendedReason: " + pendedRecord.pendedReason);
            retval = 2;
            break;
        }
        return retval;
    }
    
    /**
     * First writes the server side, either updating the existing server record or inserting a new
     * app record, which yields its URI. Then it registers a both-win resolution against the Luid
     * of that URI. If the client values are non-empty, it updates the client app record with them.
     * Finally it removes the pended rows keyed by the original server Luid. Each step runs only if
     * the previous one returned 0.
     */
    private int resolvePendingConflictBothWin(PendedRecord pendedRecord, ContentValues clientValues,
            ContentValues serverValues, Bundle extras) throws RemoteException {
        Luid serverRecordLuid = getServerRecordLuid(pendedRecord);
        if (serverRecordLuid == null) {
            return 5;
        }
        Receiver<Uri> receiver = new Receiver<Uri>();
        int result = insertOrUpdateServerRecordInBothWin(pendedRecord,
            serverRecordLuid, clientValues, serverValues, extras, receiver);
        if (result != 0) {
            return result;
        }
        Luid newServerRecordLuid = Utility.getLuidFromRecordUri(receiver.value, setting);
        result = resolvePendingConflictBothWinByPendedReason(
            pendedRecord, newServerRecordLuid, clientValues, serverValues, extras);
        if (result == 0) {
            if (!Utility.isContentValuesEmpty(clientValues)) {
                if (!updateApplicationRecord(pendedRecord.targetUri, clientValues)) {
                    result = 1;
                }
            }
        }
        // Settled like the other resolutions: the pended rows go.
        if (result == 0 && !deleteFromPendedDBs(pendedRecord, serverRecordLuid)) {
            result = 1;
        }
        return result;
    }
    
    /**
     * The client-suffixed keys are renamed on a copy, so the both-win summary is sized from the
     * client-side hints.
     */
    private int resolvePendingConflictBothWinByPendedReason(PendedRecord pendedRecord,
            Luid serverRecordLuid, ContentValues clientValues,
            ContentValues serverValues, Bundle extras) throws RemoteException {
        Bundle extras2 = changeClientBundleValues(extras);
        int retval = resolvePendingConflictBothWinByPendedReason2(pendedRecord,
            serverRecordLuid, clientValues, serverValues, extras2);
        return retval;
    }
    
    /**
     * Reason 0 registers a both-win collision and reason 3 a both-win duplication, each with the
     * client values as the replacement record. The type is written into the Bundle copy from
     * changeClientBundleValues, not the caller's extras.
     */
    private int resolvePendingConflictBothWinByPendedReason2(PendedRecord pendedRecord,
            Luid serverRecordLuid, ContentValues clientValues,
            ContentValues serverValues, Bundle extras) throws RemoteException {
        int result;
        switch (pendedRecord.pendedReason) {
        case 0:
            extras.putInt("resolveCollisionType", RESOLVECOLLISION_BOTHWIN);
            result = registerResolveCollision(pendedRecord.targetUri, serverRecordLuid, clientValues, extras);
            break;
        case 3:
            extras.putInt("resolveDuplicationType", RESOLVEDUPLICATION_BOTHWIN);
            result = registerResolveDuplication(pendedRecord.targetUri, serverRecordLuid, clientValues, extras);
            break;
        default:
            if (LogUtility.isLoggable()) Log.e(TAG, "unexpected pendedReason: " + pendedRecord.pendedReason);
            result = 1;
            break;
        }
        return result;
    }
    
    /**
     * Starts from the pended server values overlaid by serverValues. A dummy Luid returns 2. A
     * pended Luid has no app record yet: the engine record is force-updated, then an app record is
     * inserted and the Luid renamed to it. Any other Luid maps to an existing URI, which is
     * force-updated in the engine and the app. The resulting URI is handed back through receiver.
     */
    private int insertOrUpdateServerRecordInBothWin(PendedRecord pendedRecord, Luid serverRecordLuid,
            ContentValues clientValues, ContentValues serverValues, Bundle extras, Receiver<Uri> receiver)
                    throws RemoteException {
        ContentValues serverProperties = new ContentValues();
        getServerRecordProperties(pendedRecord, serverRecordLuid, serverProperties);
        if (serverValues != null) {
            serverProperties.putAll(serverValues);
        }
        if (Utility.isDummyLuid(serverRecordLuid)) {
            if (LogUtility.isLoggable()) Log.e(TAG, "this is dummy Luid: " + serverRecordLuid.recordId);
            return 2;
        }
        int retval;
        if (Utility.isPendedLuid(serverRecordLuid)) {
            int storeId = Utility.getDataStoreIndexByUri(setting.setting.dataStores, pendedRecord.targetUri);
            Result result = updatePFSRecordAndinsertApplicationRecordForBothWin(
                storeId, pendedRecord.targetUri, serverRecordLuid, serverProperties, extras, receiver);
            if (result == null) {
                return 1;
            }
            else if (result.value != 0) {
                return result.value;
            }
            retval = 0;
        }
        else {
            Uri serverRecordUri = Utility.getRecordUriFromLuid(serverRecordLuid, setting);
            if (serverRecordUri == null) {
                if (LogUtility.isLoggable()) Log.e(TAG, "there is no allocated Luid: " + serverRecordLuid.recordId);
                return 1;
            }
            if (!updatePFSRecordAndApplicationRecord(serverRecordUri, serverProperties, extras)) {
                return 1;
            }
            receiver.value = serverRecordUri;
            retval = 0;
        }
        return retval;
    }
    
    /**
     * Renames the server-suffixed hint keys on a copy before the forced update.
     */
    private Result updatePFSRecordAndinsertApplicationRecordForBothWin(int storeId,
            Uri targetUri, Luid serverRecordLuid, ContentValues serverProperties,
            Bundle extras, Receiver<Uri> receiver) {
        Bundle extras2 = changeServerBundleValues(extras);
        Result retval = updatePFSRecordAndinsertApplicationRecordForBothWin2(storeId,
            targetUri, serverRecordLuid, serverProperties, extras2, receiver);
        return retval;
    }
    
    /**
     * Sets "force" on the copied extras so the replace uses RegisterType(1). A non-zero
     * registration code is logged and becomes the fixed error Result, not the code itself.
     */
    private Result updatePFSRecordAndinsertApplicationRecordForBothWin2(int storeId,
            Uri targetUri, Luid serverRecordLuid, ContentValues serverProperties,
            Bundle extras, Receiver<Uri> receiver) {
        extras.putBoolean("force", true);
        int result = registerUpdatePFSRecord(storeId, serverRecordLuid, serverProperties, extras);
        Result retval;
        if (result == 0) {
            retval = insertApplicationRecordForBothWin(storeId, targetUri,
                serverRecordLuid, serverProperties, receiver);
        }
        else {
            if (LogUtility.isLoggable()) Log.w(TAG, "updatePFSRecordAndinsertApplicationRecordForBothWin: fail to register: " + result);
            retval = new Result(-2147483647);
        }
        return retval;
    }
    
    /**
     * Works from a datastore id and Luid because the pended record has no app URI yet. It returns
     * 2 for an unknown type or store, 9 when replace is forbidden, any summary error code, or
     * registerReplaceRecord's code.
     */
    private int registerUpdatePFSRecord(int datastoreId, Luid luid, ContentValues values, Bundle extras) {
        String dataTypeId = extras.getString("dataTypeId");
        DataType dataType = getDataType3(datastoreId, dataTypeId);
        DataStore dataStore = Utility.getSafety(setting.setting.dataStores, datastoreId);
        int retval = canRegisterUpdatePFSRecord(dataType, dataStore);
        if (retval == 0) {
            Receiver<RecordSummary> receiver = new Receiver<RecordSummary>();
            retval = createRecordSummaryWithLuid(luid, dataType, values, extras, receiver);
            if (retval == 0) {
                RegisterType type = getRegisterType(extras);
                retval = registerReplaceRecord(datastoreId, dataType, receiver.value, type, values);
            }
        }
        return retval;
    }
    
    /**
     * Like createRecordSummary2 but with a given Luid and no record URI, so there is no resolver
     * fallback. Null values or unmappable properties return 1. The same remainder file check (11)
     * and size estimate apply.
     */
    private int createRecordSummaryWithLuid(Luid luid, DataType dataType,
            ContentValues values, Bundle extras, Receiver<RecordSummary> receiver) {
        if (values == null) {
            return 1;
        }
        IndexedPropertyValue[] propertyValues = Utility.getIndexedPropertyValues(dataType, values);
        if (propertyValues == null) {
            return 1;
        }
        List<PropertyFilePath> filePathProperties = Utility.getFilePathProperties(dataType);
        boolean remainder = getIsRemainderUpdated2(null, values, extras);
        if (remainder && !existSendableFile(filePathProperties, values, luid, dataType)) {
            return 11;
        }
        Receiver<Integer> errorResult = new Receiver<Integer>();
        int size = getEstimatedSize(null, values, filePathProperties, extras, remainder, errorResult);
        if (errorResult.value != null) {
            return errorResult.value;
        }
        receiver.value = constructRecordSummary(luid, dataType, propertyValues, remainder, size);
        return 0;
    }

    /**
     * Looks the store up by id with Utility.getSafety, then applies the same id rules as
     * getDataType2.
     */
    private DataType getDataType3(int datastoreId, String dataTypeId) {
        DataStore dataStore = Utility.getSafety(setting.setting.dataStores, datastoreId);
        DataType retval;
        if (dataStore == null) {
            retval = null;
        }
        else {
            retval = getDataType2(dataStore, dataTypeId);
        }
        return retval;
    }
    
    /**
     * Returns 2 for a missing type or store and 9 when the store's client path forbids replace;
     * otherwise 0.
     */
    private int canRegisterUpdatePFSRecord(DataType dataType, DataStore dataStore) {
        int retval;
        if (dataType == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "ERROR: canRegisterUpdatePFSRecord : dataType is NULL.");
            retval = 2;
        }
        else if (dataStore == null) {
            if (LogUtility.isLoggable()) Log.w(TAG, "ERROR: canRegisterUpdatePFSRecord : dataStore is NULL.");
            retval = 2;
        }
        else if (!canRegister(dataStore.clientDataStore.storePath, changeTypeReplace)) {
            if (LogUtility.isLoggable()) Log.w(TAG, "ERROR: canRegisterUpdatePFSRecord : can not register.");
            retval = 9;
        }
        else {
            retval = 0;
        }
        return retval;
    }

    /**
     * Renames the server-suffixed hint keys on a copy, then updates the existing server record.
     */
    private boolean updatePFSRecordAndApplicationRecord(Uri serverRecordUri, ContentValues serverProperties,
            Bundle extras) throws RemoteException {
        Bundle extras2 = changeServerBundleValues(extras);
        boolean retval = updatePFSRecordAndApplicationRecord2(serverRecordUri, serverProperties, extras2);
        return retval;
    }
    
    /**
     * Forces the engine replace, then writes the same values into the app record. False means
     * either step failed.
     */
    private boolean updatePFSRecordAndApplicationRecord2(Uri serverRecordUri, ContentValues serverProperties,
            Bundle extras) throws RemoteException {
        extras.putBoolean("force", true);
        int result = registerUpdateRecordInner(serverRecordUri, serverProperties, extras);
        boolean retval;
        if (result == 0) {
            retval = updateApplicationRecord(serverRecordUri, serverProperties);
        }
        else {
            if (LogUtility.isLoggable()) Log.w(TAG, "updatePFSRecordAndApplicationRecord: fail to update.");
            retval = false;
        }
        return retval;
    }
    
    /**
     * Inserts the server values as a new app record in the target's store, then renames the pended
     * server Luid to the new record's Luid. receiver is set only when that rename returns 0, so on
     * failure the inserted row stays in the app's store without a Luid link.
     */
    private Result insertApplicationRecordForBothWin(int storeId, Uri storeUriSrc,
            Luid serverRecordLuid, ContentValues serverProperties, Receiver<Uri> receiver) {
        Uri storeUri = Utility.getStoreUriFromUri(storeUriSrc);
        ContentResolver resolver = service.getContentResolver();
        Uri newUri = resolver.insert(storeUri, serverProperties);
        Luid newLuid = Utility.getLuidFromRecordUri(newUri, setting);
        Result result = updateLuid(storeId, serverRecordLuid, newLuid);
        if (result.value == 0) {
            receiver.value = newUri;
        }
        return result;
    }
    
    /**
     * Renames "isRemainderUpdatedClient" and "estimatedSizeClient" to the plain keys on a copy.
     */
    private Bundle changeClientBundleValues(Bundle extras) {
        Bundle retval = changeIsRemainderUpdatedAndEstimatedSize(extras,
            "isRemainderUpdatedClient", "estimatedSizeClient");
        return retval;
    }
    
    /**
     * Renames "isRemainderUpdatedServer" and "estimatedSizeServer" to the plain keys on a copy.
     */
    private Bundle changeServerBundleValues(Bundle extras) {
        Bundle retval = changeIsRemainderUpdatedAndEstimatedSize(extras,
            "isRemainderUpdatedServer", "estimatedSizeServer");
        return retval;
    }
    
    /**
     * Works on a new Bundle built from extras, so the caller's Bundle keeps its keys. Example:
     * {"isRemainderUpdatedServer": true, "estimatedSizeServer": 500} becomes
     * {"isRemainderUpdated": true, "estimatedSize": 500}. When a suffixed key is absent, any plain
     * key already there is kept.
     */
    private Bundle changeIsRemainderUpdatedAndEstimatedSize(Bundle extras,
            String isRemainderUpdatedKey, String estimatedSizeKey) {
        Bundle retval = new Bundle(extras);
        changeBooleanBundleKey(retval, isRemainderUpdatedKey, "isRemainderUpdated");
        changeIntBundleKey(retval, estimatedSizeKey, "estimatedSize");
        return retval;
    }
    
    /**
     * Moves an Integer value from oldKey to newKey, replacing newKey. A value of another type is
     * logged and left under oldKey.
     */
    private void changeIntBundleKey(Bundle extras, String oldKey, String newKey) {
        if (extras.containsKey(oldKey)) {
            Object object = extras.get(oldKey);
            if (object instanceof Integer) {
                Integer value = (Integer)object;
                extras.remove(oldKey);
                extras.putInt(newKey, value);
            }
            else {
                if (LogUtility.isLoggable()) Log.w(TAG, "changeIntBundleKey: invalid type: "
                        + object.getClass().getSimpleName());
            }
        }
    }
    
    /**
     * Same as changeIntBundleKey for Boolean values.
     */
    private void changeBooleanBundleKey(Bundle extras, String oldKey, String newKey) {
        if (extras.containsKey(oldKey)) {
            Object object = extras.get(oldKey);
            if (object instanceof Boolean) {
                Boolean value = (Boolean)object;
                extras.remove(oldKey);
                extras.putBoolean(newKey, value);
            }
            else {
                if (LogUtility.isLoggable()) Log.w(TAG, "changeBooleanBundleKey: invalid type: "
                        + object.getClass().getSimpleName());
            }
        }
    }
}
