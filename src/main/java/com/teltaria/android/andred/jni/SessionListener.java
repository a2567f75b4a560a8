/*
 * Callback interface with six Result-returning methods that report session end and pause and the
 * opening and closing of request and response messages. ISessionListener declares the same six
 * methods with identical signatures and adds log and notify callbacks, but it does not extend this
 * interface.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.jni.data.CloseReqmsgReport;
import com.teltaria.android.andred.jni.data.CloseRespmsgReport;
import com.teltaria.android.andred.jni.data.EndSessionReport;
import com.teltaria.android.andred.jni.data.OpenReqmsgReport;
import com.teltaria.android.andred.jni.data.OpenRespmsgReport;
import com.teltaria.android.andred.jni.data.PauseSessionReport;
import com.teltaria.android.andred.jni.data.TweakableFeature;
import com.teltaria.android.andred.jni.data.TweakableParam;
import com.teltaria.android.andred.jni.enums.Result;

public interface SessionListener {
    Result catchEndSession(EndSessionReport endSessionReport);
    Result catchPauseSession(PauseSessionReport pauseSessionReport);
    /**
     * The open-request callback also receives a TweakableParam and an array of TweakableFeature
     * values.
     */
    Result catchOpenReqmsg(OpenReqmsgReport[] openReqmsgReportVector, 
			TweakableParam tweakableParam, 
			TweakableFeature[] tweakableFeatureVector);
    Result catchCloseReqmsg(CloseReqmsgReport[] closeReqmsgReportVector);
    Result catchOpenRespmsg(OpenRespmsgReport[] openRespmsgReportVector);
    Result catchCloseRespmsg(CloseRespmsgReport[] closeRespmsgReportVector);
}
