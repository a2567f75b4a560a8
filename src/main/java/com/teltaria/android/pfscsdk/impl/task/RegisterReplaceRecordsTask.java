/*
 * Batch form of the replace registration. It makes one registerReplaceRecords call for an array of
 * RecordSummary in one store, passing an IntOut holder beside it and taking no RegisterType. The
 * logger, the array and the holder are checked in that order. A missing one returns Result
 * -2147483647 without calling the logger; otherwise the logger's Result is returned unchanged.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class RegisterReplaceRecordsTask implements Callable<Result> {
    /**
     * The summaries array and holder are stored by reference, not copied.
     */
    public RegisterReplaceRecordsTask(IRecordChangeLogger ircl, int sid, RecordSummary[] rs, IntOut outCount) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.recordSummaries = rs;
        this.outCount = outCount;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(1048576);
        }
        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1048576, 0);
            }
            return new Result(-2147483647);
        }

        // Only the array reference is checked. An empty array, or one with null summaries, is
        // handed to the logger unchanged.
        if (this.recordSummaries == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1048576, 1);
            }
            return new Result(-2147483647);
        }

        if (this.outCount == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1048576, 2);
            }
            return new Result(-2147483647);
        }

        // storeId is passed without any check, and outCount is the holder the caller created.
        Result result = this.recordChangeLogger.registerReplaceRecords(this.storeId, this.recordSummaries, this.outCount);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(1048576, 3);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final RecordSummary[] recordSummaries;
    private final IntOut outCount;
}
