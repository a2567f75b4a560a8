/*
 * Pauses the session through a session controller, as the manual pause task does. On success it
 * also records on the shared PFSEngineThreadExecutor singleton that the pause was automatic. A
 * missing controller or pause type yields Result -2147483647 without calling the controller, and
 * the executor is left unchanged.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

/**
 * ポーズ処理を実行するタスク(自動ポーズ)
 */
public class PauseSessionAutomaticallyTask implements Callable<Result> {
    public PauseSessionAutomaticallyTask(ISessionController isc, PauseType pt) {
        this.sessionController = isc;
        this.pauseType = pt;
    }

    @Override
    public Result call() throws Exception {
        //自動ポーズ時はPFSEngineThreadExecutorの初期値を変更
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3473408);
        }
        // Both inputs are checked before the controller is used, so a rejected call never touches
        // the executor flag.
        if (this.sessionController == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3473408, 0);
            }
            return new Result(-2147483647);
        }
        if (this.pauseType == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3473408, 1);
            }
            return new Result(-2147483647);
        }
        Result r = this.sessionController.pauseSession(this.pauseType);
        // Only value 0 sets the flag. A failed pause leaves isPausedAutomatically as it was, and
        // this task never clears it.
        if (r.value == 0) {
            //自動ポーズが呼ばれた場合、フラグを設定。
            PFSEngineThreadExecutor.getInstance().isPausedAutomatically = true;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3473408, 2);
        }
        return r;
    }

    /**
     * Both fields are set by the constructor and checked for null at the start of call.
     */
    private final ISessionController sessionController;
    private final PauseType pauseType;
}
