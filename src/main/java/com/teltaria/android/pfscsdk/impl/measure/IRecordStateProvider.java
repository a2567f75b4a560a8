/*
 * Wraps the engine's record state provider so that each query from the service about records or a
 * whole store runs between TimeLogger.suspendServiceTimeAndResumeEngineTime and
 * TimeLogger.resumeServiceTimeAndSuspendEngineTime. The methods forward store ids, Luid arrays,
 * property descriptor id arrays, filters and match types unchanged. Results land in output objects
 * that the caller supplies, and the engine's Result is returned wherever the engine gives one. No
 * state is kept besides the delegate.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.data.DatastoreStatus;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.data.StringOptVec;
import com.teltaria.android.andred.jni.enums.CheckType;
import com.teltaria.android.andred.jni.enums.MatchType;
import com.teltaria.android.andred.jni.enums.Result;

/**
 * Unlike every other wrapper in this package, this class is not declared final, so it can be
 * subclassed.
 */
public class IRecordStateProvider {
    /**
     * The type is written fully qualified because this class's own name hides the engine interface
     * IRecordStateProvider.
     */
    private final com.teltaria.android.andred.jni.IRecordStateProvider provider;

    public IRecordStateProvider(com.teltaria.android.andred.jni.IRecordStateProvider provider) {
        this.provider = provider;
    }

    /**
     * The wrapper does not read propDescriptorIds or outRecordStatus itself; both go straight to
     * the wrapped provider.
     */
    public Result checkRecord(int storeId, Luid luid, int[] propDescriptorIds, RecordStatus outRecordStatus) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = provider.checkRecord(storeId, luid, propDescriptorIds, outRecordStatus);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result checkRecords(int storeId, Luid[] luids, int[] propDescriptorIds, RecordStatusVec outRecordStatuses) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = provider.checkRecords(storeId, luids, propDescriptorIds, outRecordStatuses);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * The filter and matchType are passed through unchecked, so a null filter reaches the engine
     * as null.
     */
    public Result checkRecordsByFilter(int storeId, PropertyRecordFilter filter, MatchType matchType, int[] propDescriptorIds,
            RecordStatusVec outRecordStatuses) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = provider
                .checkRecordsByFilter(storeId, filter, matchType, propDescriptorIds, outRecordStatuses);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result checkDatastore(int storeId, PropertyRecordFilter filter, MatchType matchType, CheckType checkType,
            DatastoreStatus outDatastoreStatus) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = provider
                .checkDatastore(storeId, filter, matchType, checkType, outDatastoreStatus);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * Returns nothing; results come back only through outResultVec and outUriVec, which the caller
     * must create beforehand and read afterwards.
     */
    public void getServerRecordUris(int storeId, Luid[] luids, ResultVec outResultVec, StringOptVec outUriVec) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        provider.getServerRecordUris(storeId, luids, outResultVec, outUriVec);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
    }

    /**
     * extractedPropertyVec is passed through unchanged, in the same way as the out-prefixed
     * parameters elsewhere in this class.
     */
    public Result getIndexedPropertyValueInfoVec(int storeId, Luid luid, int[] propDescriptorIds,
            IndexedPropertyValueInfoVec extractedPropertyVec) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = provider
                .getIndexedPropertyValueInfoVec(storeId, luid, propDescriptorIds, extractedPropertyVec);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
}
