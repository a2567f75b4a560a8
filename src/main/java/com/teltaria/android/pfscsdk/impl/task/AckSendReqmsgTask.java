/*
 * Wraps one ITransportHandler.ackSendReqmsg call as a Callable<Result>. The request token,
 * transport result and response-message token given to the constructor are forwarded in that order
 * when call runs. call logs entry, runs the handler once, logs the returned Result as text and
 * returns it.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.TransportResult;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.ITransportHandler;

import java.util.concurrent.Callable;

public final class AckSendReqmsgTask implements Callable<Result> {

    public AckSendReqmsgTask(ITransportHandler handler,
                             RequestToken requestToken,
                             TransportResult transportResult,
                             RespmsgToken respmsgToken) {

        this.handler = handler;
        this.requestToken = requestToken;
        this.transportResult = transportResult;
        this.respmsgToken = respmsgToken;

    }

    /**
     * These values are stored only to be handed to the handler; the task itself never reads or
     * alters them.
     */
    private final ITransportHandler handler;
    private final RequestToken requestToken;
    private final TransportResult transportResult;
    private final RespmsgToken respmsgToken;

    @Override
    public Result call() throws Exception {

        final int METHOD_ID = 0x00280000;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        // An exception from the handler propagates and the leave log is skipped.
        Result retval = handler.ackSendReqmsg(requestToken, transportResult, respmsgToken);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Utility.resultToString(retval));
        }

        return retval;
    }

}
