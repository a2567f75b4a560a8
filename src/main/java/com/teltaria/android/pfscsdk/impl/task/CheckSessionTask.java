/*
 * Queries session state through ISessionController.checkSession on a background thread. call()
 * returns Result(-2147483647) without calling the controller when the controller or the
 * SessionState is null, logging leave code 0 or 1 respectively. Otherwise it logs code 2 and
 * returns the controller's result unchanged. The SessionState handed to the controller is the
 * caller's own reference.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

/**
 * The internal session checking task.<br>
 * call {@link ISessionController#checkSession(SessionState)} under background thread.
 */
public class CheckSessionTask implements Callable<Result> {
    private final ISessionController sessionController;
    private final SessionState sessionState;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public CheckSessionTask(ISessionController isc, SessionState state) {
        this.sessionController = isc;
        this.sessionState = state;
    }

    /**
     * Check Session.
     *
     * @return the result value.
     */
    public Result call() throws Exception {
        final int logId = 720896;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        if (this.sessionController == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 0);
            }
            return new Result(-2147483647);
        }

        if (this.sessionState == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 1);
            }
            return new Result(-2147483647);
        }

        // A controller exception is not caught here; it propagates out of call() and the leave log
        // with code 2 is never written.
        Result r = this.sessionController.checkSession(sessionState);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 2);
        }

        return r;
    }
}
