/*
 * Wraps the engine's session controller so that each session call (start, check, progress, pause,
 * continue, stop and device id overwrite) runs between
 * TimeLogger.suspendServiceTimeAndResumeEngineTime and
 * TimeLogger.resumeServiceTimeAndSuspendEngineTime. Each method forwards its arguments and returns
 * the engine's Result. checkSession and getSessionProgress deliver their data through out objects
 * that the caller supplies. The wrapper keeps no session state and checks no order between calls.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.andred.jni.enums.StopType;

public final class ISessionController {

    /**
     * The type is written fully qualified because this class's own simple name,
     * ISessionController, hides the engine interface.
     */
    private final com.teltaria.android.andred.jni.ISessionController controller;
    public ISessionController(com.teltaria.android.andred.jni.ISessionController controller) {
        this.controller = controller;
    }
    /**
     * outState is filled through the wrapped controller; the wrapper neither creates nor reads it.
     */
    public Result checkSession(SessionState outState) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.checkSession(outState);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result continueSession() {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.continueSession();
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result getSessionProgress(SessionProgress outProgress) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.getSessionProgress(outProgress);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * The whole SyncProfile array is handed to the engine in one call, together with the single
     * SyncParam.
     */
    public Result startSession(SyncParam syncParam, SyncProfile[] syncProfiles) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.startSession(syncParam, syncProfiles);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result stopSession(StopType stopType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.stopSession(stopType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    public Result pauseSession(PauseType pauseType) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.pauseSession(pauseType);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
    /**
     * The device id string is passed through without any checks, so null or empty values reach the
     * engine unchanged.
     */
    public Result overwriteDeviceId(String deviceId) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = controller.overwriteDeviceId(deviceId);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

}
