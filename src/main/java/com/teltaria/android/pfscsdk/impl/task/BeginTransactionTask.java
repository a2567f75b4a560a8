/*
 * Runs IRecordChangeLogger.beginTransaction as a Callable<Result>, logging entry before the call
 * and leave after it.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public final class BeginTransactionTask implements Callable<Result> {
    /**
     * Constructor.
     */
    public BeginTransactionTask(IRecordChangeLogger ircl) {
        this.recordChangeLogger = ircl;
    }

    /**
     * The record change logger.
     */
    private final IRecordChangeLogger recordChangeLogger;

    @Override
    public Result call() throws Exception {

        final int methodId = 0x00310000;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }

        // With no logger, beginTransaction is not called. A Result built from the constant
        // -2147483647 is returned instead, and -1 goes to the leave log in place of 0.
        if (recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, -1);
            }
            return new Result(-2147483647);
        }

        // The logger's Result is returned unchanged. An exception from it propagates and skips the
        // leave log.
        Result ret = recordChangeLogger.beginTransaction();

        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 0);
        }

        return ret;
    }
}
