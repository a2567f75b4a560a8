/*
 * Ends a record-change transaction on a background thread by calling
 * IRecordChangeLogger.endTransaction with the commit flag fixed at construction. A null logger
 * short-circuits to Result(-2147483647) with leave code -1, and no logger call is made. Otherwise
 * the logger's result is returned unchanged after leave code 0.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

/**
 * The internal transaction ending task.<br>
 * call {@link IRecordChangeLogger#endTransaction(boolean)} under background thread.
 */
public final class EndTransactionTask implements Callable<Result> {
    private final IRecordChangeLogger recordChangeLogger;
    /**
     * Fixed when the task is built and passed straight to endTransaction; the task itself never
     * inspects it.
     */
    private final boolean commit;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public EndTransactionTask(IRecordChangeLogger ircl, boolean commit) {
        this.recordChangeLogger = ircl;
        this.commit = commit;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.concurrent.Callable#call()
     */
    public Result call() throws Exception {
        final int methodId = 3276800;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }

        if (recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, -1);
            }
            return new Result(-2147483647);
        }

        // Exceptions from the logger are not caught, so they leave call() without the code 0 leave
        // log.
        Result r = recordChangeLogger.endTransaction(commit);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 0);
        }

        return r;
    }
}
