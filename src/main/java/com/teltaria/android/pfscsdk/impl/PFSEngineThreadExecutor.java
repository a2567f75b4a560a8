/*
 * Runs a native engine on one dedicated low-priority worker thread and routes every engine call
 * through that thread. initiate turns a Setting into engine parameters plus data type and
 * datastore descriptors, then runs an InitializationTask on the worker thread and waits for it. On
 * success it stores a static singleton holding the engine wrapper, the storage, both executors and
 * the worker's thread id. Callers then queue work asynchronously, wait for it synchronously, or
 * run it on their own thread. A second single-thread scheduler only delays tasks before handing
 * them to the worker, and a suspended-task list holds work until it is queued or dropped. dispose
 * runs a DisposingTask on the same worker and tears the singleton down, after which getInstance
 * returns null until initiate succeeds again.
 */
package com.teltaria.android.pfscsdk.impl;

import android.util.Log;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.WrenchStorage;
import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.DatastoreInfo;
import com.teltaria.android.andred.jni.data.FieldFilter;
import com.teltaria.android.andred.jni.data.PropertyDesc;
import com.teltaria.android.andred.jni.data.WrenchParam;
import com.teltaria.android.andred.jni.enums.PropertyAttribute;
import com.teltaria.android.andred.jni.enums.PropertyType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.DataTypeIdRef;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.measure.Wrench;
import com.teltaria.android.pfscsdk.impl.task.DisposingTask;
import com.teltaria.android.pfscsdk.impl.task.InitializationTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class PFSEngineThreadExecutor {
    /**
     * Set only by initiateInner after a successful initialization and reset to null by dispose, so
     * it is null before initiate and after dispose.
     */
    private static PFSEngineThreadExecutor instance = null;
    /**
     * Single-thread executor that owns the engine: every task queued through it runs on one worker
     * thread, in submission order.
     */
    private final ExecutorService service;
    /**
     * Only delays work: when a delay ends, the scheduled callable submits the real task to
     * service, so the task itself still runs on the engine thread.
     */
    private final ScheduledExecutorService timeoutService;
    /**
     * Id of service's worker thread, captured once by getThreadId; executeSynchronously compares
     * it with the caller's thread to detect calls made from the engine thread itself.
     */
    private final long pfsEngineThreadId;
    public final Wrench pfsEngine;
    private final WrenchStorage storage;
    /**
     * Holds only the future of the latest scheduleTimeout call; each new schedule replaces the
     * reference, so canchelTimeout reaches only the most recent one.
     */
    private ScheduledFuture<Boolean> timeoutFuture;
    /**
     * Tasks wait here in append order until execSuspendedTasks queues them on the engine thread or
     * clearSuspendedTasks discards them.
     */
    private ArrayList<Callable<Result>> suspendedTasks = new ArrayList<Callable<Result>>();
    /**
     * Public flags that no method in this class reads or writes.
     */
    public boolean isStoppedAutomatically;
    public boolean isPausedAutomatically;

    /**
     * Used for both executors, so the engine thread and the timeout thread are both
     * LowPriorityThread instances.
     */
    private static class LowPriorityThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread retval = new LowPriorityThread(r);
            return retval;
        }
    }

    private static class LowPriorityThread extends Thread {
        private boolean isPrioritySet = false;

        public LowPriorityThread(Runnable runnable) {
            super(runnable);
        }

        @Override
        public void run() {
            if (this.isPrioritySet == false) {
                // The priority is set from inside the running thread because
                // Process.setThreadPriority takes the Linux thread id, which only myTid on that
                // thread returns; 10 is THREAD_PRIORITY_BACKGROUND, below the default of 0.
                int tid = android.os.Process.myTid();
                android.os.Process.setThreadPriority(tid, 10);
            }
            // Runs the Runnable handed over by the executor, that is, the executor's worker loop.
            super.run();
        }
    }

    /**
     * Only initiateInner calls this, after initialization has produced the engine and storage on
     * the worker thread.
     */
    private PFSEngineThreadExecutor(ExecutorService service,
            ScheduledExecutorService timeoutService,
            com.teltaria.android.andred.jni.Wrench pfsEngine,
            WrenchStorage storage,
            long threadId) {
        this.service = service;
        this.timeoutService = timeoutService;
        // The raw engine handle is wrapped in the SDK Wrench, and that wrapper is the public
        // pfsEngine that callers and DisposingTask use.
        this.pfsEngine = new Wrench(pfsEngine);
        this.storage = storage;
        this.pfsEngineThreadId = threadId;
    }

    /**
     * Returns false if an instance already exists, if setting, recordIOProvider or sessionListener
     * is null, or if the initialization task yields no result. Interruption while waiting and
     * failures inside the task both surface as PFSEngineException. isDBReset is written only when
     * this returns true.
     */
    public static synchronized boolean initiate(Setting setting,
            IRecordIOProvider recordIOProvider,
            ISessionListener sessionListener,
            ITransportProvider transportProvider,
            DrivePFSEngineManager drivePFSEngineManager,
            Receiver<Boolean> isDBReset)
            throws PFSEngineException {
        boolean retval = false;
        try {
            retval = PFSEngineThreadExecutor.initiateInner(setting,
                    recordIOProvider,
                    sessionListener,
                    transportProvider,
                    drivePFSEngineManager,
                    isDBReset);
        } catch (InterruptedException e) {
            throw new PFSEngineException(e);
        } catch (ExecutionException e) {
            throw new PFSEngineException(e);
        }
        return retval;
    }

    /**
     * Being static synchronized, the check for an existing instance and its creation run under the
     * class lock, so two concurrent initiate calls cannot both build an engine.
     */
    private static synchronized boolean initiateInner(Setting setting,
            IRecordIOProvider recordIOProvider,
            ISessionListener sessionListener,
            ITransportProvider transportProvider,
            DrivePFSEngineManager drivePFSEngineManager,
            Receiver<Boolean> isDBReset)
            throws InterruptedException, ExecutionException {
        if (LogUtility.isLoggable()) {
            int logId = 262146;
            LogUtility.enter(logId);
        }
        // An existing instance is left untouched; to start a fresh engine, dispose must run first.
        if (PFSEngineThreadExecutor.instance != null) {
            if (LogUtility.isLoggable()) {
                int logId = 262146;
                LogUtility.leave(logId, 0);
            }
            return false;
        }
        // Only these three arguments are null-checked; transportProvider and drivePFSEngineManager
        // are passed to the task unchecked.
        if (PFSEngineThreadExecutor.isValidInitiateArgs(setting, recordIOProvider, sessionListener) == false) {
            if (LogUtility.isLoggable()) {
                int logId = 262146;
                LogUtility.leave(logId, 1);
            }
            return false;
        }
        // The descriptor builders below dereference setting.engineParam and setting.setting and
        // call size() on their lists, so those must be non-null. A null param or a null descriptor
        // array is passed on to InitializationTask, not rejected here.
        WrenchParam param = PFSEngineThreadExecutor.createWrenchParam(setting);
        DataTypeInfo[] dataTypeInfo = PFSEngineThreadExecutor.createDataTypeInfos(setting.setting.dataTypes);
        DatastoreInfo[] datastoreInfo = PFSEngineThreadExecutor.createDatastoreInfos(setting.setting.dataStores,
                setting.setting.dataTypes);
        String dataDir = PFSEngineThreadExecutor.getDataDirName(setting);
        String logDir = PFSEngineThreadExecutor.getLogDirName(setting);
        // This executor's single worker becomes the engine thread for the whole life of the
        // instance.
        ExecutorService service = Executors.newSingleThreadExecutor(new PFSEngineThreadExecutor.LowPriorityThreadFactory());
        InitializationTask task = new InitializationTask(param,
                dataTypeInfo,
                datastoreInfo,
                dataDir,
                logDir,
                recordIOProvider,
                sessionListener,
                transportProvider,
                drivePFSEngineManager);
        InitializationTask.Result result = null;
        try {
            // Blocks until initialization has finished on the worker, so the engine is created on
            // the same thread that runs every later task. An exception thrown by the task arrives
            // here as ExecutionException.
            result = (InitializationTask.Result) service.submit(task).get();
        } finally {
            // Runs both when the task returned null and when get threw. With no result, the
            // executor is shut down so its worker thread does not stay alive unreferenced.
            if (result == null) {
                service.shutdown();
            }
        }
        if (result == null) {
            if (LogUtility.isLoggable()) {
                int logId = 262146;
                LogUtility.leave(logId, 2);
            }
            return false;
        }
        // Output parameter: reports whether initialization reset the database.
        isDBReset.value = result.isDBReset== true ? Boolean.TRUE : Boolean.FALSE;
        // The timeout scheduler is created only after initialization succeeds, so a failed
        // initiate leaves no scheduler thread behind.
        ScheduledExecutorService timeoutService = Executors.newSingleThreadScheduledExecutor(new PFSEngineThreadExecutor.LowPriorityThreadFactory());
        // The probe runs on the same single-thread executor as the initialization, so it reports
        // the id of the engine thread.
        long threadId = PFSEngineThreadExecutor.getThreadId(service);
        PFSEngineThreadExecutor.instance = new PFSEngineThreadExecutor(service,
                timeoutService,
                result.pfsEngine,
                result.storage,
                threadId);
        if (LogUtility.isLoggable()) {
            int logId = 262146;
            LogUtility.leave(logId, 3);
        }
        return true;
    }

    /**
     * Submits a callable that returns the id of whichever thread runs it, then blocks until that
     * value is available.
     */
    private static long getThreadId(ExecutorService service)
            throws InterruptedException, ExecutionException {
        Callable<Long> callable = new Callable<Long>() {
            public Long call() {
                long threadId = Thread.currentThread().getId();
                return Long.valueOf(threadId);
            }
        };
        Long result = service.submit(callable).get();
        return result.longValue();
    }

    /**
     * Returns false at the first null among setting, recordIOProvider and sessionListener, checked
     * in that order, and true otherwise.
     */
    private static boolean isValidInitiateArgs(Setting setting,
            IRecordIOProvider recordIOProvider,
            ISessionListener sessionListener) {
        if (LogUtility.isLoggable()) {
            int logId = 262148;
            LogUtility.enter(logId);
        }
        if(setting== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262148;
                LogUtility.leave(logId, 0);
            }
            return false;
        }
        if (recordIOProvider == null) {
            if (LogUtility.isLoggable()) {
                int logId = 262148;
                LogUtility.leave(logId, 1);
            }
            return false;
        }
        if(sessionListener== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262148;
                LogUtility.leave(logId, 2);
            }
            return false;
        }
        if (LogUtility.isLoggable()) {
            int logId = 262148;
            LogUtility.leave(logId, 3);
        }
        return true;
    }

    /**
     * Returns null if deviceId or deviceName is null, or if the charset name is not a key of
     * MIBENUM. For example, "UTF-8" gives mibEnum 106, "MS932" and "Shift_JIS" both give 17, and
     * "utf-8" gives null because the lookup is exact and case-sensitive.
     */
    private static WrenchParam createWrenchParam(Setting setting) {
        String devId;
        String devName;
        Integer timeout;
        int enabledGUVNSort;
        WrenchParam retval;
        Integer mibEnum;
        if (LogUtility.isLoggable()) {
            int logId = 262150;
            LogUtility.enter(logId);
        }
        devId = setting.engineParam.deviceId;
        if(devId== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262150;
                LogUtility.leave(logId, 0);
            }
            return null;
        }
        devName = setting.engineParam.deviceName;
        if(devName== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262150;
                LogUtility.leave(logId, 1);
            }
            return null;
        }
        mibEnum= MIBENUM.get(setting.engineParam.charset);
        if(mibEnum== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262150;
                LogUtility.leave(logId, 3);
            }
            return null;
        }
        // Copied as given; it may be null and no default is applied here.
        timeout = setting.engineParam.recordIOAckTimeout;
        // The boolean flag becomes an Integer: true maps to 1 and false to 0.
        enabledGUVNSort= setting.setting.enabledGUVNSort== true ? 1 : 0;
        retval = new WrenchParam();
        retval.clientImpleData= null;
        retval.deviceId= devId;
        retval.deviceName= devName;
        retval.recordIOAckTimeout= timeout;
        retval.mibEnum= mibEnum;
        retval.enabledGUVNSort= Integer.valueOf(enabledGUVNSort);
        if (LogUtility.isLoggable()) {
            int logId = 262150;
            LogUtility.leave(logId, 2);
        }
        return retval;
    }

    /**
     * Builds one DataTypeInfo per data type, using its index in the list as the id. The result is
     * all-or-nothing: the loop stops at the first failure, and the array is returned only if every
     * entry succeeded. For example, with 3 types where the second fails, the list holds 1 entry, 1
     * differs from 3, and the method returns null. An empty list gives an empty array.
     */
    private static DataTypeInfo[] createDataTypeInfos(List<DataType> dataTypes) {
        if (LogUtility.isLoggable()) {
            int logId = 262153;
            LogUtility.enter(logId);
        }
        List<DataTypeInfo> list = new ArrayList<DataTypeInfo>();
        int len = dataTypes.size();
        for (int i = 0; i < len; ++i) {
            DataTypeInfo dataTypeInfo = PFSEngineThreadExecutor.createDataTypeInfo(dataTypes.get(i), i);
            if (dataTypeInfo == null) {
                break;
            }
            list.add(dataTypeInfo);
        }
        DataTypeInfo[] retval = null;
        if (dataTypes.size() == list.size()) {
            retval = (DataTypeInfo[]) list.toArray(new DataTypeInfo[0]);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262153;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * The id is the type's position in the settings list, which is also what getDataTypeIds
     * resolves datastore references to. Field filters are always an empty array. Returns null when
     * any property descriptor fails.
     */
    private static DataTypeInfo createDataTypeInfo(DataType dataType, int id) {
        if (LogUtility.isLoggable()) {
            int logId = 262160;
            LogUtility.enter(logId);
        }
        PropertyDesc[] descs = PFSEngineThreadExecutor.createPropertyDescs(dataType.properties);
        DataTypeInfo retval = null;
        if (descs != null) {
            retval = new DataTypeInfo();
            retval.dataTypeId= id;
            retval.contentTypeName= dataType.contentType;
            retval.propertyDescs= descs;
            retval.fieldFilters= new FieldFilter[0];
        } else if (Log.isLoggable("PFSCSDK", Log.DEBUG)) {
            String message = String.format("fail to create data type: %s.", dataType.contentType);
            Log.d("PFSCSDK", message);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262160;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * Same all-or-nothing rule as createDataTypeInfos: one unconvertible property makes the whole
     * array null, while an empty property list yields an empty array.
     */
    private static PropertyDesc[] createPropertyDescs(List<Property> properties) {
        if (LogUtility.isLoggable()) {
            int logId = 262162;
            LogUtility.enter(logId);
        }
        List<PropertyDesc> list = new ArrayList<PropertyDesc>();
        for (Property property : properties) {
            PropertyDesc desc = PFSEngineThreadExecutor.createPropertyDesc(property);
            if (desc == null) {
                break;
            }
            list.add(desc);
        }
        PropertyDesc[] retval = null;
        if (properties.size() == list.size()) {
            retval = (PropertyDesc[]) list.toArray(new PropertyDesc[0]);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262162;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * Returns null when Utility cannot convert either the property's type or its attribute;
     * otherwise the name is copied unchanged.
     */
    private static PropertyDesc createPropertyDesc(Property property) {
        PropertyDesc retval;
        if (LogUtility.isLoggable()) {
            int logId = 262162;
            LogUtility.enter(logId);
        }
        PropertyType type = Utility.convertToPropertyType(property);
        PropertyAttribute attribute = Utility.convertToPropertyAttribute(property.attribute);
        retval = null;
        if (type != null
                && attribute != null) {
            retval = new PropertyDesc();
            retval.name= property.name;
            retval.type= type;
            retval.attribute= attribute;
        } else if (Log.isLoggable("PFSCSDK", Log.DEBUG)) {
            String message = String.format("fail to create property desc: %s.", property.name);
            Log.d("PFSCSDK", message);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262162;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * One DatastoreInfo per store, with storeId equal to its list index. The data type list is
     * passed along only to resolve each store's type references to indices. The result is null if
     * any store fails.
     */
    private static DatastoreInfo[] createDatastoreInfos(List<DataStore> dataStores,
            List<DataType> dataTypes) {
        if (LogUtility.isLoggable()) {
            int logId = 262163;
            LogUtility.enter(logId);
        }
        List<DatastoreInfo> list = new ArrayList<DatastoreInfo>();
        int len = dataStores.size();
        for (int i = 0; i < len; ++i) {
            DatastoreInfo info = PFSEngineThreadExecutor.createDatastoreInfo(dataStores.get(i), i, dataTypes);
            if (info == null) {
                break;
            }
            list.add(info);
        }
        DatastoreInfo[] retval = null;
        if (dataStores.size() == list.size()) {
            retval = (DatastoreInfo[]) list.toArray(new DatastoreInfo[0]);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262163;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * dataStore.clientDataStore and dataStore.serverDataStore must be non-null. maxObjSize is left
     * null, and the result is null when any data type reference cannot be resolved.
     */
    private static DatastoreInfo createDatastoreInfo(DataStore dataStore,
            int id,
            List<DataType> dataTypes) {
        if (LogUtility.isLoggable()) {
            int logId = 262163;
            LogUtility.enter(logId);
        }
        int[] dataTypeIds = PFSEngineThreadExecutor.getDataTypeIds(dataStore.dataTypeIdRefs,
                dataTypes);
        DatastoreInfo retval = null;
        if (dataTypeIds != null) {
            retval = new DatastoreInfo();
            retval.storeId= id;
            retval.dataTypeIds= dataTypeIds;
            retval.clientStorePath= dataStore.clientDataStore.storePath;
            retval.serverStorePath= dataStore.serverDataStore.storePath;
            retval.maxObjSize= null;
        } else if (Log.isLoggable("PFSCSDK", Log.DEBUG)) {
            String message = String.format("fail to create data store: %s.", dataStore.id);
            Log.d("PFSCSDK", message);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262163;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * Maps each reference's text to a position in dataTypes. Because createDataTypeInfos uses the
     * same positions as ids, the returned numbers match those DataTypeInfo ids. A negative index
     * stops the loop and makes the result null. For example, references "a" and "x", with only "a"
     * defined at index 0, give a list of 1 of 2 entries and so null. An empty reference list gives
     * an empty array.
     */
    private static int[] getDataTypeIds(List<DataTypeIdRef> dataTypeIdRefs,
            List<DataType> dataTypes) {
        if (LogUtility.isLoggable()) {
            int logId = 262165;
            LogUtility.enter(logId);
        }
        List<Integer> list = new ArrayList<Integer>();
        for (DataTypeIdRef idRef : dataTypeIdRefs) {
            int index = Utility.getDataTypeIndex(dataTypes, idRef.text);
            if (index < 0) {
                break;
            }
            list.add(new Integer(index));
        }
        int[] retval = null;
        if (dataTypeIdRefs.size() == list.size()) {
            retval = Utility.toPrimitiveArray(list);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262165;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * Returns null when engineParam is null; otherwise returns dataDir's path with "/" appended,
     * so a dataDir of /data/files becomes "/data/files/".
     */
    private static String getDataDirName(Setting setting) {
        String retval;
        if (LogUtility.isLoggable()) {
            int logId = 262151;
            LogUtility.enter(logId);
        }
        if (setting.engineParam== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262151;
                LogUtility.leave(logId, 0);
            }
            return null;
        }
        retval = PFSEngineThreadExecutor.getPathEndWithSlash(setting.engineParam.dataDir);
        if (LogUtility.isLoggable()) {
            int logId = 262151;
            LogUtility.leave(logId, 1, retval);
        }
        return retval;
    }

    /**
     * java.io.File normalizes away a trailing separator, so appending "/" yields exactly one
     * slash, as in "/data/files/". A null dir gives null.
     */
    private static String getPathEndWithSlash(File dir) {
        String retval;
        if (LogUtility.isLoggable()) {
            int logId = 262166;
            LogUtility.enter(logId);
        }
        if (dir == null) {
            if (LogUtility.isLoggable()) {
                int logId = 262166;
                LogUtility.leave(logId, 1);
            }
            return null;
        }
        retval = dir.getPath();
        if(retval== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262166;
                LogUtility.leave(logId, 2);
            }
            return null;
        }
        retval += "/";
        if (LogUtility.isLoggable()) {
            int logId = 262166;
            LogUtility.leave(logId, 0);
        }
        return retval;
    }

    /**
     * Also returns null when setting.canLog is false, so no log directory is handed to the
     * initialization task in that case.
     */
    private static String getLogDirName(Setting setting) {
        String retval;
        if (LogUtility.isLoggable()) {
            int logId = 262152;
            LogUtility.enter(logId);
        }
        if (setting.engineParam== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262152;
                LogUtility.leave(logId, 0);
            }
            return null;
        }
        if(setting.canLog== false) {
            if (LogUtility.isLoggable()) {
                int logId = 262152;
                LogUtility.leave(logId, 2);
            }
            return null;
        }
        retval = PFSEngineThreadExecutor.getPathEndWithSlash(setting.engineParam.logDir);
        if (LogUtility.isLoggable()) {
            int logId = 262152;
            LogUtility.leave(logId, 1, retval);
        }
        return retval;
    }

    /**
     * Does nothing when no instance exists. The DisposingTask runs on the engine thread, and the
     * caller blocks until it finishes. If it fails or the wait is interrupted, the exception
     * propagates before the shutdown steps below, so both executors and the instance remain in
     * place.
     */
    public static void dispose()
            throws PFSEngineException {
        if (LogUtility.isLoggable()) {
            int logId = 262149;
            LogUtility.enter(logId);
        }
        if (PFSEngineThreadExecutor.instance == null) {
            if (LogUtility.isLoggable()) {
                int logId = 262149;
                LogUtility.leave(logId, 0);
            }
            return;
        }
        DisposingTask task = new DisposingTask(PFSEngineThreadExecutor.instance.pfsEngine,
                PFSEngineThreadExecutor.instance.storage);
        try {
            PFSEngineThreadExecutor.instance.service.submit(task).get();
        } catch (InterruptedException e) {
            throw new PFSEngineException(e);
        } catch (ExecutionException e) {
            throw new PFSEngineException(e);
        }
        // shutdown lets already-queued tasks finish but rejects new submissions with
        // RejectedExecutionException.
        PFSEngineThreadExecutor.instance.service.shutdown();
        PFSEngineThreadExecutor.instance.timeoutService.shutdown();
        // Clearing the singleton makes getInstance return null and lets a later initiate create a
        // new engine.
        PFSEngineThreadExecutor.instance= null;
        if (LogUtility.isLoggable()) {
            int logId = 262149;
            LogUtility.leave(logId, 1);
        }
    }

    /**
     * Null until initiate succeeds and again after dispose, so callers must check for null.
     */
    public static PFSEngineThreadExecutor getInstance() {
        return PFSEngineThreadExecutor.instance;
    }

    /**
     * Fire-and-forget: the returned Future is discarded, so neither the task's result nor any
     * exception it throws reaches the caller. Returns false only for a null task.
     */
    public <T> boolean executeConcurrently(Callable<T> task) {
        if (LogUtility.isLoggable()) {
            int logId = 262144;
            LogUtility.enter(logId);
        }
        if (task == null) {
            if (LogUtility.isLoggable()) {
                int logId = 262144;
                LogUtility.leave(logId, 0);
            }
            return false;
        }
        this.service.submit(task);
        if (LogUtility.isLoggable()) {
            int logId = 262144;
            LogUtility.leave(logId, 1);
        }
        return true;
    }

    /**
     * Runs the task on the engine thread and returns its result. Any exception, whether thrown
     * inline or wrapped in ExecutionException, becomes PFSEngineException. A null task returns
     * null without running anything.
     */
    public <T> T executeSynchronously(Callable<T> task) throws PFSEngineException {
        if (LogUtility.isLoggable()) {
            int logId = 262145;
            LogUtility.enter(logId);
        }
        T retval = null;
        if (task == null) {
            if (LogUtility.isLoggable()) {
                int logId = 262145;
                LogUtility.leave(logId, 0);
            }
            return null;
        }
        try {
            // Already on the engine thread: run directly, waiting on the executor would deadlock.
            if (this.pfsEngineThreadId == Thread.currentThread().getId()) {
                retval = task.call();
            } else {
                // Blocks the calling thread until every task queued before this one and then this
                // task have finished.
                retval = this.service.submit(task).get();
            }
        } catch (InterruptedException e) {
            throw new PFSEngineException(e);
        } catch (ExecutionException e) {
            throw new PFSEngineException(e);
        } catch (Exception e) {
            throw new PFSEngineException(e);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262145;
            LogUtility.leave(logId, 1);
        }
        return retval;
    }

    /**
     * Runs the task on whatever thread calls this, with no check that it is the engine thread. A
     * null task returns null, and any exception becomes PFSEngineException.
     */
    public <T> T executeOnThisThread(Callable<T> task)
            throws PFSEngineException {
        if (LogUtility.isLoggable()) {
            int logId = 262170;
            LogUtility.enter(logId);
        }
        T retval = null;
        if (task != null) {
            try {
                retval = task.call();
            } catch (Exception e) {
                throw new PFSEngineException(e);
            }
        }
        if (LogUtility.isLoggable()) {
            int logId = 262170;
            LogUtility.leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * The delay is in milliseconds. When it ends, the scheduler thread only queues the task on the
     * engine executor and returns TRUE, so the future completes once the task is queued, not once
     * it has run. A null task or a timeout of 0 or less is ignored without any error.
     */
    public <T> void scheduleTimeout(final Callable<T> task,
            long timeout) {
        if (LogUtility.isLoggable()) {
            int logId = 262169;
            LogUtility.enter(logId);
        }
        if (this.isValidScheduleTimeoutArgs(task, timeout) == false) {
            if (LogUtility.isLoggable()) {
                int logId = 262169;
                LogUtility.leave(logId, 1);
            }
            return;
        }
        Callable<Boolean> timeoutTask = new Callable<Boolean>() {
            public Boolean call() {
                PFSEngineThreadExecutor.this.service.submit(task);
                return Boolean.TRUE;
            }
        };
        // Replaces any earlier future, so only the latest scheduled timeout can be cancelled
        // afterwards.
        this.timeoutFuture = this.timeoutService.schedule(timeoutTask,
                timeout,
                TimeUnit.MILLISECONDS);
        if (LogUtility.isLoggable()) {
            int logId = 262169;
            LogUtility.leave(logId, 0);
        }
    }

    /**
     * Valid only when the task is non-null and the timeout is strictly positive; for example, 0 or
     * -5 is rejected.
     */
    private boolean isValidScheduleTimeoutArgs(Callable<?> task,
            long timeout) {
        if (LogUtility.isLoggable()) {
            int logId = 262167;
            LogUtility.enter(logId);
        }
        if (task== null) {
            if (LogUtility.isLoggable()) {
                int logId = 262167;
                LogUtility.leave(logId, 1);
            }
            return false;
        }
        if (timeout<= 0) {
            if (LogUtility.isLoggable()) {
                int logId = 262167;
                LogUtility.leave(logId, 2);
            }
            return false;
        }
        if (LogUtility.isLoggable()) {
            int logId = 262167;
            LogUtility.leave(logId, 0);
        }
        return true;
    }

    /**
     * cancel(false) never interrupts anything. If the delay has already ended, the task is already
     * queued on the engine executor, and this call does not remove it.
     */
    public void canchelTimeout() {
        if (LogUtility.isLoggable()) {
            int logId = 262168;
            LogUtility.enter(logId);
        }
        if (this.timeoutFuture != null) {
            this.timeoutFuture.cancel(false);
        }
        if (LogUtility.isLoggable()) {
            int logId = 262168;
            LogUtility.leave(logId, 0);
        }
    }

    /**
     * Does not run the task; it waits in the list until execSuspendedTasks or clearSuspendedTasks
     * is called.
     */
    public void appendSuspendedTask(Callable<Result> task) {
        this.suspendedTasks.add(task);
    }

    public void clearSuspendedTasks() {
        this.suspendedTasks.clear();
    }

    /**
     * Each task is queued in list order on the single engine thread, so the tasks run in the order
     * they were appended. The list is then emptied, so a second call queues nothing.
     */
    public void execSuspendedTasks() {
        for (Callable<Result> task : this.suspendedTasks) {
            PFSEngineThreadExecutor.this.executeConcurrently(task);
        }
        this.suspendedTasks.clear();
    }

    /**
     * Maps exact, case-sensitive charset names to IANA MIBenum numbers for createWrenchParam; any
     * name not listed here makes initialization parameters null.
     */
    private static Map<String, Integer> MIBENUM= null;
    static {
        PFSEngineThreadExecutor.MIBENUM= new HashMap<String, Integer>();
        PFSEngineThreadExecutor.MIBENUM.put("MS932", new Integer(17));
        PFSEngineThreadExecutor.MIBENUM.put("Shift_JIS", new Integer(17));
        PFSEngineThreadExecutor.MIBENUM.put("UTF-8", new Integer(106));
    }
}
