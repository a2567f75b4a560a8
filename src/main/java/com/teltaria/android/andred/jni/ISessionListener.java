/*
 * Callback interface for session events. The six Result-returning catch methods report the end or
 * pause of a session and the opening and closing of request and response messages. These six have
 * the same signatures as in SessionListener, though neither interface extends the other.
 * catchLogMessage and the six notify methods return void; they report log text, upload and
 * download candidates and percentages, failed registrations and resolved duplications.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.jni.data.CloseReqmsgReport;
import com.teltaria.android.andred.jni.data.CloseRespmsgReport;
import com.teltaria.android.andred.jni.data.EndSessionReport;
import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.OpenReqmsgReport;
import com.teltaria.android.andred.jni.data.OpenRespmsgReport;
import com.teltaria.android.andred.jni.data.PauseSessionReport;
import com.teltaria.android.andred.jni.data.TweakableFeature;
import com.teltaria.android.andred.jni.data.TweakableParam;
import com.teltaria.android.andred.jni.enums.Result;

public interface ISessionListener {
    Result catchEndSession(EndSessionReport endSessionReport);
    Result catchPauseSession(PauseSessionReport pauseSessionReport);
    /**
     * Besides the open reports, this receives a TweakableParam and an array of TweakableFeature
     * values in the same call.
     */
    Result catchOpenReqmsg(OpenReqmsgReport[] openReqmsgReportVector, 
                           TweakableParam tweakableParam, 
                           TweakableFeature[] tweakableFeatureVector);
    Result catchCloseReqmsg(CloseReqmsgReport[] closeReqmsgReportVector);
    Result catchOpenRespmsg(OpenRespmsgReport[] openRespmsgReportVector);
    Result catchCloseRespmsg(CloseRespmsgReport[] closeRespmsgReportVector);
    void    catchLogMessage(String logMessage);
    /**
     * The candidate notifications identify records by pivoter plus a Luid array, the same pairing
     * used by the record providers.
     */
    void    notifyUploadCandidates(int pivoter, Luid[] luidVec);
    void    notifyDownloadCandidates   (int pivoter, Luid[] luidVec);
    /**
     * Reports one integer percentage per single Luid. The interface places no range on the value.
     */
    void    notifyUploadPercentage   (int pivoter, Luid luid, int percentage);
    void    notifyDownloadPercentage   (int pivoter, Luid luid, int percentage);
    void    notifyFailedRegister(FailedRegisterInfo[] failedRegisterInfoVector);
    void    notifyResolvedDuplication(int pivoter, Luid[] luidVec);
}
