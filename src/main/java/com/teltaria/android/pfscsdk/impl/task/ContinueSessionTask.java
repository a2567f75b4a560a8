package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

/**
 * The internal session continuing task.<br>
 * call {@link ISessionController#continueSession()} under background thread.
 */
public class ContinueSessionTask implements Callable<Result> {
    private final ISessionController sessionController;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public ContinueSessionTask(ISessionController isc) {
        this.sessionController = isc;
    }

    /**
     * Continue next the suspended session.
     *
     * @return the result value.
     */
    public Result call() throws Exception {
        final int logId = 589824;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        // A null controller returns the error Result instead of throwing, so the Future completes
        // normally.
        if (this.sessionController == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 0);
            }
            return new Result(-2147483647);
        }

        // Exit code 1 marks that continueSession was reached. Its Result passes through unchanged.
        Result r = this.sessionController.continueSession();

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 1);
        }

        return r;
    }
}
