/*
 * Builds the engine and its file storage in one call. call first checks that the required inputs
 * are present, creates the data directory and, if one is given, the log directory, and sets the
 * character set from the parameter's mibEnum. It then opens file storage and creates the engine on
 * top of it, with the four provider and listener objects wrapped in one ApplicationSpecificImpl.
 * Every failing step ends the call with null, so the caller sees only success or failure, while
 * the leave log receives a different small code for each failing step. On success the engine, the
 * storage and the reset flag come back together in a Result.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.IQueueListener;
import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.PFSEngineJNIWrapperProperties;
import com.teltaria.android.andred.jni.Wrench;
import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.andred.jni.WrenchStorage;
import com.teltaria.android.andred.jni.WrenchStorageManager;
import com.teltaria.android.andred.jni.data.BooleanHolder;
import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.DatastoreInfo;
import com.teltaria.android.andred.jni.data.WrenchParam;
import com.teltaria.android.andred.jni.data.WrenchResult;
import com.teltaria.android.andred.jni.impl.ApplicationSpecificImpl;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

import java.util.concurrent.Callable;

/**
 * 初期化処理を実行するタスク
 */
public final class InitializationTask implements Callable<InitializationTask.Result> {
    /**
     * Holds what a successful call produced. pfsEngine and storage remain assignable after
     * construction, while isDBReset is fixed when the Result is built.
     */
    public static final class Result {
        public Result(Wrench pfsEngine, WrenchStorage storage,
                      boolean isDBReset) {
            this.pfsEngine = pfsEngine;
            this.storage = storage;
            this.isDBReset = isDBReset;
        }
        public Wrench pfsEngine;
        public WrenchStorage storage;
        /**
         * Copied from the BooleanHolder that createFileStorage was given, so it carries whatever
         * value that call left in the holder.
         */
        public final boolean isDBReset;
    }

    /**
     * Only stores the arguments and does not check them. Nothing is validated or created until
     * call runs, so construction succeeds even with null inputs.
     */
    public InitializationTask(
            WrenchParam param,
            DataTypeInfo[] dataTypeInfo,
            DatastoreInfo[] datastoreInfo,
            String dataDir,
            String logDir,
            IRecordIOProvider recordIOProvider,
            ISessionListener sessionListener,
            ITransportProvider transportProvider,
            IQueueListener queueListener
    ) {
        this.param = param;
        this.dataTypeInfo = dataTypeInfo;
        this.datastoreInfo = datastoreInfo;
        this.dataDir = dataDir;
        this.logDir = logDir;
        this.recordIOProvider = recordIOProvider;
        this.sessionListener = sessionListener;
        this.transportProvider = transportProvider;
        this.queueListener = queueListener;
    }

    /**
     * Runs the steps strictly in sequence and stops at the first failure. The only non-null return
     * is the Result built at the end.
     */
    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(327680);
        }
        // Validation runs before any directory is made, so missing inputs leave the file system
        // untouched.
        if (isValidParameters() == false) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327680, 0);
            }
            return null;
        }
        // The data directory is mandatory. The log directory is optional and is created only when
        // logDir is non-null.
        if (Utility.makeDirectories(dataDir) == false) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327680, 1);
            }
            return null;
        }
        if (this.logDir != null) {
            if (Utility.makeDirectories(this.logDir) == false) {
                if (LogUtility.isLoggable()) {
                    LogUtility.leave(327680, 2);
                }
                return null;
            }
        }
        // The charset is set before storage and engine are created, so both are created with it in
        // place. mibEnum is known to be non-null here because isValidParameters checked it.
        boolean success = PFSEngineJNIWrapperProperties.setCharsetByMIBEnum(this.param.mibEnum);
        if (!success) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327680, 7);
            }
            return null;
        }
        // createFileStorage always receives a non-null log directory string. When no log directory
        // was given, the literal text "null" is passed in its place.
        String logDir;
        if (this.logDir != null) {
            logDir = this.logDir;
        } else {
            logDir = "null";
        }

        // createFileStorage reports the reset state through this holder, because its return value
        // is taken up by the storage, or by null on failure.
        BooleanHolder isDBReset = new BooleanHolder();
        WrenchStorage storage = WrenchStorageManager.createFileStorage(this.dataDir, logDir, isDBReset);
        if (storage == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327680, 3);
            }
            return null;
        }
        // isValidParameters does not check transportProvider or queueListener, so they reach
        // ApplicationSpecificImpl as given, null included.
        ApplicationSpecificImpl app = new ApplicationSpecificImpl(this.recordIOProvider, this.sessionListener, this.transportProvider, this.queueListener);
        // createWrench reports its status in error.result alongside the returned engine. Both the
        // engine and the status are checked below.
        WrenchResult error = new WrenchResult();
        Wrench pfsEngine = WrenchManager.createWrench(this.param, this.dataTypeInfo, this.datastoreInfo, app, storage, error);
        // When no engine is returned, the storage opened above is disposed of before returning, so
        // it is not left open.
        if (pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327680, 4);
            }
            WrenchStorageManager.disposeStorage(storage);
            return null;
        }
        // An engine can come back together with a nonzero status. Only 0 counts as success. Any
        // other value is written to the log in hexadecimal (for example, 26 becomes 1A) and then
        // null is returned.
        switch (error.result) {
        case 0:
            break;
        default:
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327680, 5, String.format("%X", error.result));
            }
            return null;
        }
        Result retval = new Result(pfsEngine, storage, isDBReset.value);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(327680, 6);
        }
        return retval;
    }

    /**
     * Checks param, param.mibEnum, dataTypeInfo, datastoreInfo, dataDir, recordIOProvider and
     * sessionListener for null, in that order, and stops at the first one that is missing. logDir,
     * transportProvider and queueListener may be null. Array lengths and elements are not
     * inspected, so empty arrays pass.
     */
    private boolean isValidParameters() {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(327681);
        }
        if (this.param == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 0);
            }
            return false;
        }

        // Needed because call passes mibEnum straight to setCharsetByMIBEnum.
        if (this.param.mibEnum == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 8);
            }
            return false;
        }

        if (this.dataTypeInfo == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 1);
            }
            return false;
        }
        if (this.datastoreInfo == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 2);
            }
            return false;
        }
        if (this.dataDir == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 3);
            }
            return false;
        }
        if (this.recordIOProvider == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 5);
            }
            return false;
        }
        if (this.sessionListener == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(327681, 6);
            }
            return false;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(327681, 7);
        }
        return true;
    }

    /**
     * Each field is set once by the constructor and read only by call and isValidParameters.
     */
    private final WrenchParam param;
    private final DataTypeInfo[] dataTypeInfo;
    private final DatastoreInfo[] datastoreInfo;
    private final String dataDir;
    private final String logDir;
    private final IRecordIOProvider recordIOProvider;
    private final ISessionListener sessionListener;
    private final IQueueListener queueListener;
    private final ITransportProvider transportProvider;
}
