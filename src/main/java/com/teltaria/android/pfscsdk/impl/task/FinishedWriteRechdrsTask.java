/*
 * Forwards the finishedWriteRechdrs notification to IRecordChangeLogger on a background thread,
 * passing the store id, luid array, both boolean arrays and the execImmediately flag. call()
 * checks the reference fields in the order logger, luids, omitRecbodies, successes. The first null
 * found ends the call with Result(-2147483647) and leave code -1, -2, -3 or -4, so the log shows
 * which argument was absent. Only when all four are present is the logger called, followed by
 * leave code 0 and the logger's own result.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

/**
 * The internal callback task.<br>
 * call {@link IRecordChangeLogger#finishedWriteRechdrs(int, Luid[], boolean[], boolean[], boolean)} under background thread.
 */
public class FinishedWriteRechdrsTask implements Callable<Result> {
    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    /**
     * The task never compares the lengths of luids, omitRecbodies and successes; they reach the
     * logger with whatever lengths the caller gave them.
     */
    private final Luid[] luids;
    private final boolean[] omitRecbodies;
    private final boolean[] successes;
    /**
     * A primitive, so it needs no null check and is forwarded on every path that reaches the
     * logger.
     */
    private final boolean execImmediately;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public FinishedWriteRechdrsTask(IRecordChangeLogger recordChangeLogger, int storeId, Luid[] luids,
                                    boolean[] omitRecbodies, boolean[] successes, boolean execImmediately) {
        this.recordChangeLogger = recordChangeLogger;
        this.storeId = storeId;
        this.luids = luids;
        this.omitRecbodies = omitRecbodies;
        this.successes = successes;
        this.execImmediately = execImmediately;
    }

    public Result call() throws Exception {
        final int logId = 5046272;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        if (recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -1);
            }
            return new Result(-2147483647);
        }

        if (this.luids == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -2);
            }
            return new Result(-2147483647);
        }

        if (this.omitRecbodies == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -3);
            }
            return new Result(-2147483647);
        }

        if (this.successes == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, -4);
            }
            return new Result(-2147483647);
        }

        // For example, with a logger and luids present but successes null, the checks stop at the
        // fourth, so -4 is logged and this call never runs.
        Result r = this.recordChangeLogger.finishedWriteRechdrs(this.storeId, this.luids, this.omitRecbodies,
                this.successes, this.execImmediately);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }

        return r;
    }
}
