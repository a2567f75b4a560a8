/*
 * Runs a filtered record check on a background thread. The constructor stores the provider, store
 * id, filter, match type, index array and RecordStatusVec, and call() forwards them in one call to
 * IRecordStateProvider.checkRecordsByFilter. The statuses vector is the caller's own object,
 * passed by reference, so anything the provider writes into it is seen by the caller. No field is
 * validated: nulls pass straight through, and provider exceptions leave call() unchanged.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.enums.MatchType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordStateProvider;

import java.util.concurrent.Callable;

/**
 * The internal record data checking task.<br>
 * call {@link IRecordStateProvider#checkRecordsByFilter(int, PropertyRecordFilter, MatchType, int[], RecordStatusVec)} under background thread.
 */
public final class CheckRecordsByFilterTask implements Callable<Result> {
    private final IRecordStateProvider provider;
    private final int storeId;
    private final PropertyRecordFilter filter;
    private final MatchType matchType;
    private final int[] indexes;
    private final RecordStatusVec statuses;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public CheckRecordsByFilterTask(IRecordStateProvider provider, int storeId, PropertyRecordFilter filter,
                                    MatchType matchType, int[] indexes, RecordStatusVec statuses) {
        this.provider = provider;
        this.storeId = storeId;
        this.filter = filter;
        this.matchType = matchType;
        this.indexes = indexes;
        this.statuses = statuses;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.concurrent.Callable#call()
     */
    public Result call() throws Exception {
        final int logId = 3080192;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        // The provider's result is returned as is; the task adds only the optional logging around
        // it.
        Result retval = this.provider.checkRecordsByFilter(this.storeId, this.filter, this.matchType, this.indexes,
                this.statuses);

        // resultToString is evaluated only inside this check, so the conversion is skipped
        // entirely while logging is off.
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Utility.resultToString(retval));
        }

        return retval;
    }
}
