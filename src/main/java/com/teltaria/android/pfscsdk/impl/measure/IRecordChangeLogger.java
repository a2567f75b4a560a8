/*
 * Wraps the engine's change-logging interface so that each call from the service into it runs
 * between TimeLogger.suspendServiceTimeAndResumeEngineTime and
 * TimeLogger.resumeServiceTimeAndSuspendEngineTime. Every method forwards its arguments unchanged
 * to the wrapped object and returns its Result, except resetRecords, which returns nothing and
 * leaves its outcome in the caller's ResultVec. The calls cover purging and registering records,
 * resolving collisions and duplications, resets, Luid changes, finished header writes and
 * transaction bracketing. The class holds no state beyond the delegate, and timing state sits
 * behind TimeLogger's static methods.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.data.ResolveDuplicationSummary;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;

public final class IRecordChangeLogger {
    /**
     * The type is written fully qualified because this class's own simple name,
     * IRecordChangeLogger, hides the engine interface of the same name inside this file.
     */
    private final com.teltaria.android.andred.jni.IRecordChangeLogger changeLogger;

    public IRecordChangeLogger(com.teltaria.android.andred.jni.IRecordChangeLogger changeLogger) {
        this.changeLogger = changeLogger;
    }
    public Result purgeRecord(int storeId, Luid luid) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.purgeRecord(storeId, luid);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    /**
     * The count comes back through outCount rather than the Result; the wrapper neither reads nor
     * resets it, so the caller must inspect it after the call.
     */
    public Result purgeRecords(int storeId, Luid[] luids, IntOut outCount) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.purgeRecords(storeId, luids, outCount);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result registerAddRecord(int storeId, RecordSummary recordSummary,
            RegisterType registerType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerAddRecord(storeId, recordSummary, registerType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    /**
     * As with purgeRecords, the batch goes to the engine in one call, so the timing switch happens
     * once for the whole array rather than once per record.
     */
    public Result registerAddRecords(int storeId, RecordSummary[] recordSummaries,
            IntOut outCount) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerAddRecords(storeId, recordSummaries, outCount);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result registerDeleteRecord(int storeId, Luid luid,
            RegisterType registerType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerDeleteRecord(storeId, luid, registerType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result registerDeleteRecords(int storeId, Luid[] luids, IntOut outCount) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerDeleteRecords(storeId, luids, outCount);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result registerReplaceRecord(int storeId, RecordSummary recordSummary,
            RegisterType registerType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerReplaceRecord(storeId, recordSummary, registerType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result registerReplaceRecords(int storeId, RecordSummary[] recordSummaries,
            IntOut outCount) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerReplaceRecords(storeId, recordSummaries, outCount);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    /**
     * The only method here without a storeId; the failed registration info and the chosen
     * duplication type are passed through as given.
     */
    public Result registerResolveNotifiedDuplication(
            FailedRegisterInfo failedRegisterInfo,
            ResolveDuplicationType resolveDuplicationType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerResolveNotifiedDuplication(
                failedRegisterInfo, resolveDuplicationType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result resetDatastore(int storeId, PropertyConditionVec filters,
            ResetType resetType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.resetDatastore(storeId, filters, resetType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * beginTransaction and endTransaction are timed as two separate calls, so whatever the service
     * does between them falls outside both engine-time brackets.
     */
    public Result beginTransaction() {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.beginTransaction();
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * commit is passed through unchanged, and nothing here checks that beginTransaction ran first,
     * so pairing the two calls is up to the caller.
     */
    public Result endTransaction(boolean commit) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.endTransaction(commit);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    /**
     * Unlike the other methods, this one returns nothing; per-record outcomes arrive only in
     * outResultVec, which the caller must supply and read afterwards.
     */
    public void resetRecords(int storeId, Luid[] luids, ResetType resetType,
            boolean requireReloaded, ResultVec outResultVec) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        changeLogger.resetRecords(storeId, luids, resetType, requireReloaded, outResultVec);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
    }
    public Result registerResolveCollision(int storeId,
            ResolveCollisionSummary resolveCollisionSummary) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerResolveCollision(storeId, resolveCollisionSummary);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result registerResolveDuplication(int storeId,
            ResolveDuplicationSummary resolveDuplicationSummary) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.registerResolveDuplication(storeId,
                resolveDuplicationSummary);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * Both Luid values are forwarded in the order given, luidFrom then luidTo; swapping them at a
     * call site would hand the engine the reverse change.
     */
    public Result updateLuid(int storeId, Luid luidFrom, Luid luidTo) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.updateLuid(storeId, luidFrom, luidTo);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    /**
     * The two boolean arrays are forwarded as is alongside luids, and the wrapper does not compare
     * their lengths with luids.
     */
    public Result finishedWriteRechdrs(int storeId, Luid[] luids, boolean[] overwrittenRecbodies,
            boolean[] finishedAdds, boolean asynchronizedMetas) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = changeLogger.finishedWriteRechdrs(storeId, luids, overwrittenRecbodies,
                finishedAdds, asynchronizedMetas);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
}
