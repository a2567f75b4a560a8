/*
 * Purges one record, identified by store ID and Luid, through a record change logger and returns
 * the logger's Result. A missing logger or Luid yields Result -2147483647 and the logger is never
 * called.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class PurgeRecordTask implements Callable<Result> {
    /**
     * storeId is a primitive int, so it cannot be null and is not checked. Any value, including 0
     * or a negative number, is forwarded to purgeRecord.
     */
    public PurgeRecordTask(IRecordChangeLogger ircl, int sid, Luid lu) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.luid = lu;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(1245184);
        }

        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1245184, 0);
            }
            return new Result(-2147483647);
        }

        // Only the Luid reference is checked here; its contents go to the logger as they are.
        if (this.luid == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1245184, 1);
            }
            return new Result(-2147483647);
        }

        // The logger's Result is returned as is, so a failure reported by purgeRecord reaches the
        // caller unchanged.
        Result result = this.recordChangeLogger.purgeRecord(this.storeId, this.luid);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(1245184, 2);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final Luid luid;
}
