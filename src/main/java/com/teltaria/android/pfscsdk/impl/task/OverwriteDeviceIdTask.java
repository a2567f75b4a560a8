/*
 * Callable that overwrites the device ID through a session controller and returns that
 * controller's Result, or Result -2147483647 when there is no controller.
 */
package com.teltaria.android.pfscsdk.impl.task;

import android.util.Log;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

public class OverwriteDeviceIdTask implements Callable<Result> {
    public OverwriteDeviceIdTask(ISessionController ipawc, String did) {
        this.controller = ipawc;
        this.deviceId = did;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(4063232);
        }
        Result retval;
        // deviceId is forwarded unchecked, null included. Only a missing controller is handled
        // here, with a warning when logging is on.
        if (this.controller != null) {
            retval = this.controller.overwriteDeviceId(this.deviceId);
        } else {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "controller is null.");
            }
            retval = new Result(-2147483647);
        }
        // The Result's text form is added to the leave log entry.
        if (LogUtility.isLoggable()) {
            LogUtility.leave(4063232, 0, retval.toString());
        }
        return retval;
    }

    private final ISessionController controller;
    private final String deviceId;
}
