/*
 * Reads the current session progress on a background thread by calling
 * ISessionController.getSessionProgress with a SessionProgress object supplied by the caller. A
 * null controller or null progress object makes call() return Result(-2147483647) without reaching
 * the controller, logging leave code 0 or 1. Otherwise it logs code 2 and returns the controller's
 * result. Because the progress object is the caller's own reference, anything the controller
 * writes into it is visible after call() returns.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

/**
 * The internal session status query task.
 * call {@link ISessionController#getSessionProgress(SessionProgress)} under background thread.
 */
public class GetSessionProgressTask implements Callable<Result> {
    private final ISessionController sessionController;
    private final SessionProgress sessionProgress;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public GetSessionProgressTask(ISessionController isc, SessionProgress progress) {
        this.sessionController = isc;
        this.sessionProgress = progress;
    }

    /**
     * Get the progress of current session process.
     *
     * @return the result value.
     */
    public Result call() throws Exception {
        final int methodId = 786432;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(methodId);
        }

        if (this.sessionController == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 0);
            }
            return new Result(-2147483647);
        }

        if (this.sessionProgress == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(methodId, 1);
            }
            return new Result(-2147483647);
        }

        // A controller exception is not caught; it propagates out of call() and the code 2 leave
        // log is skipped.
        Result r = this.sessionController.getSessionProgress(sessionProgress);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(methodId, 2);
        }

        return r;
    }
}
