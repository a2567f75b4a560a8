/*
 * Batch form of the delete registration. It makes one registerDeleteRecords call for an array of
 * Luid in one store, passing an IntOut holder along. The logger, the array and the holder must all
 * be present, checked in that order. The first absent one returns Result -2147483647 and the
 * logger is skipped; otherwise the logger's Result is returned unchanged.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class RegisterDeleteRecordsTask implements Callable<Result> {
    /**
     * The array and holder are held by reference until call runs.
     */
    public RegisterDeleteRecordsTask(IRecordChangeLogger ircl, int sid, Luid[] luids, IntOut outCount) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.luids = luids;
        this.outCount = outCount;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(1179648);
        }
        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1179648, 0);
            }
            return new Result(-2147483647);
        }
        // Only the array reference is checked. An empty array, or null entries in it, reach the
        // logger as they are.
        if (this.luids == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1179648, 1);
            }
            return new Result(-2147483647);
        }
        if (this.outCount == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1179648, 2);
            }
            return new Result(-2147483647);
        }
        // storeId is not range-checked, and the holder given to the logger is the caller's own
        // object.
        Result result = this.recordChangeLogger.registerDeleteRecords(this.storeId, this.luids, this.outCount);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(1179648, 3);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final Luid[] luids;
    private IntOut outCount;
}
