/*
 * Fetches indexed property value information for one record on a background thread through
 * IRecordStateProvider.getIndexedPropertyValueInfoVec. call() returns Result(-2147483647) without
 * reaching the provider if the provider, luid, index array or infos vector is null, logging leave
 * code -1 through -4 in that order of checks. With all four present it forwards storeId, luid,
 * indexes and infos, logs code 0 and returns the provider's result. The infos vector is the
 * caller's object, so anything the provider places in it is visible once call() returns.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordStateProvider;

import java.util.concurrent.Callable;

public class GetIndexedPropertyValueInfoVecTask implements Callable<Result> {
    private final IRecordStateProvider recordStateProvider;
    private final int storeId;
    private final Luid luid;
    private final int[] indexes;
    /**
     * Must be non-null, or call() returns before the provider is reached.
     */
    private final IndexedPropertyValueInfoVec infos;

    public GetIndexedPropertyValueInfoVecTask(IRecordStateProvider recordStateProvider, int storeId, Luid luid,
                                              int[] indexes, IndexedPropertyValueInfoVec infos) {
        this.recordStateProvider = recordStateProvider;
        this.storeId = storeId;
        this.luid = luid;
        this.indexes = indexes;
        this.infos = infos;
    }

    public Result call() throws Exception {
        final int methodId = 3866624;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }

        if (this.recordStateProvider == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, -1);
            }
            return new Result(-2147483647);
        }

        if (this.luid == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, -2);
            }
            return new Result(-2147483647);
        }

        // For example, a task with a valid provider and luid but indexes null passes the first two
        // checks and stops here, logging -3 and returning Result(-2147483647).
        if (this.indexes == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, -3);
            }
            return new Result(-2147483647);
        }

        if (this.infos == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, -4);
            }
            return new Result(-2147483647);
        }

        // storeId is forwarded without any range check, and provider exceptions propagate out of
        // call() and skip the leave log.
        Result r = this.recordStateProvider.getIndexedPropertyValueInfoVec(this.storeId, this.luid, this.indexes,
                this.infos);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 0);
        }

        return r;
    }
}
