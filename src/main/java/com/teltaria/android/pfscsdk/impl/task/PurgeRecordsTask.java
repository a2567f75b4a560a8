/*
 * Purges several records from one store with a single purgeRecords call, handing over the Luid
 * array together with the outCount holder. The logger, the array and outCount are checked in that
 * order. The first one missing returns Result -2147483647 and writes its own leave code when
 * logging is on. Otherwise the logger's Result is returned unchanged.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class PurgeRecordsTask implements Callable<Result> {
    /**
     * Only stores references. The array and holder are not copied, so changes the caller makes
     * before call runs are seen by the logger.
     */
    public PurgeRecordsTask(IRecordChangeLogger ircl, int sid, Luid[] luids, IntOut outCount) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.luids = luids;
        this.outCount = outCount;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(1310720);
        }

        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1310720, 0);
            }
            return new Result(-2147483647);
        }

        // Only the array reference is checked. An empty array, or one with null elements, goes to
        // purgeRecords as it is.
        if (this.luids == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1310720, 1);
            }
            return new Result(-2147483647);
        }

        if (this.outCount == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1310720, 2);
            }
            return new Result(-2147483647);
        }

        // storeId is forwarded without any range check, and outCount is the same object the
        // constructor received.
        Result result = this.recordChangeLogger.purgeRecords(this.storeId, this.luids, this.outCount);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(1310720, 3);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final Luid[] luids;
    private IntOut outCount;
}
