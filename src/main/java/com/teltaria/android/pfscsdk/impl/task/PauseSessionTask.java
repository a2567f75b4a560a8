/*
 * Runs a manual pause on a session controller. A missing controller or pause type returns Result
 * -2147483647; otherwise the Result of pauseSession is returned. Unlike the automatic pause task,
 * it sets no flag on the executor.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

/**
 * ポーズ処理を実行するタスク(手動ポーズ)
 */
public class PauseSessionTask implements Callable<Result> {
    public PauseSessionTask(ISessionController isc, PauseType pt) {
        this.sessionController = isc;
        this.pauseType = pt;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(524288);
        }
        if (this.sessionController == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(524288, 0);
            }
            return new Result(-2147483647);
        }

        // The pause type is checked after the controller, so a call missing both logs leave code
        // 0.
        if(this.pauseType == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(524288, 1);
            }
            return new Result(-2147483647);
        }

        // The controller's Result is passed back unchanged, whether the pause succeeded or failed.
        Result r = this.sessionController.pauseSession(this.pauseType);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(524288, 2);
        }
        return r;
    }

    private final ISessionController sessionController;
    private final PauseType pauseType;
}
