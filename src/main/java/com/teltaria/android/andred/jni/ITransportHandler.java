/*
 * Passes transport completions back to native code. ackSendReqmsg reports on a sent request
 * message with a RespmsgToken, and ackReceiveRespmsg delivers the response as an IDataBuffer. Both
 * carry the RequestToken and a TransportResult. Their parameters mirror ITransportProvider's
 * sendReqmsg and receiveRespmsg. Each method logs through AndredLog when enabled and passes
 * mWrench.pointer to its native counterpart.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.TransportResult;

public class ITransportHandler {
    /**
     * The Wrench whose pointer is read on each acknowledgement call.
     */
    private Wrench mWrench;
    public ITransportHandler(Wrench wrench) {
        this.mWrench = wrench;
    }

    public  Result ackSendReqmsg(RequestToken requestToken, 
        TransportResult transportResult, 
        RespmsgToken respmsgToken ) {
            Result retval;
            if(AndredLog.isEnable()) AndredLog.fin(mWrench.pointer, requestToken,
            transportResult, respmsgToken);
            // The RespmsgToken goes to native code alongside the TransportResult, linking this
            // acknowledgement to a later response.
            retval = _ackSendReqmsg(mWrench.pointer, requestToken, transportResult, respmsgToken );	 		
            if(AndredLog.isEnable()) AndredLog.fout(retval);
            return retval;
        }
        private native Result _ackSendReqmsg(int pWrench, RequestToken requestToken, 
            TransportResult transportResult, 
            RespmsgToken respmsgToken);


            public  Result ackReceiveRespmsg (RequestToken requestToken, 
            TransportResult transportResult, 
            IDataBuffer respmsgDataBuffer) {
        Result retval;
        if(AndredLog.isEnable()) 
            AndredLog.fin(mWrench.pointer, requestToken, transportResult, respmsgDataBuffer);
        // The response buffer is handed to native code as is; this wrapper neither reads nor
        // copies it.
        retval = _ackReceiveRespmsg(mWrench.pointer, requestToken, transportResult, respmsgDataBuffer); 
        if(AndredLog.isEnable()) AndredLog.fout(retval);
        return retval;
    }
    private native Result _ackReceiveRespmsg(int pWrench, RequestToken requestToken, 
        TransportResult transportResult, 
        IDataBuffer respmsgDataBuffer);
}
