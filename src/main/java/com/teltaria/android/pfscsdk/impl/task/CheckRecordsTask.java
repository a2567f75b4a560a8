/*
 * Checks several records by luid on a background thread. It passes the store id, luid array, index
 * array and a RecordStatusVec to IRecordStateProvider.checkRecords in a single call. Arguments are
 * stored at construction and forwarded by reference with no checks, so the provider sees the
 * caller's own arrays and vector. The result goes back unchanged, between enter and leave logging
 * that is skipped when LogUtility reports logging off.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordStateProvider;

import java.util.concurrent.Callable;

/**
 * The internal record data checking task.<br>
 * call {@link IRecordStateProvider#checkRecords(int, Luid[], int[], RecordStatusVec)} under background thread.
 */
public final class CheckRecordsTask implements Callable<Result> {
    private final IRecordStateProvider provider;
    private final int storeId;
    /**
     * The arrays are held by reference, so changing their elements after construction but before
     * call() changes what the provider receives.
     */
    private final Luid[] luids;
    private final int[] indexes;
    private final RecordStatusVec statuses;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public CheckRecordsTask(IRecordStateProvider provider, int storeId, Luid[] luids, int[] indexes,
                            RecordStatusVec statuses) {
        this.provider = provider;
        this.storeId = storeId;
        this.luids = luids;
        this.indexes = indexes;
        this.statuses = statuses;
    }

    public Result call() throws Exception {
        final int logId = 3145728;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        Result retval = this.provider.checkRecords(this.storeId, this.luids, this.indexes, this.statuses);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Utility.resultToString(retval));
        }

        return retval;
    }
}
