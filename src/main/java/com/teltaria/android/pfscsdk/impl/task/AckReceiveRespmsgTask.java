/*
 * Wraps one ITransportHandler.ackReceiveRespmsg call as a Callable<Result>. The request token,
 * transport result and response buffer given to the constructor are forwarded in that order when
 * call runs. call logs entry, runs the handler once, logs its Result as text on leaving and
 * returns it.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.TransportResult;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.ITransportHandler;

import java.util.concurrent.Callable;

public final class AckReceiveRespmsgTask implements Callable<Result> {

    public AckReceiveRespmsgTask(ITransportHandler handler,
                                 RequestToken requestToken,
                                 TransportResult transportResult,
                                 IDataBuffer respmsg) {

        this.handler = handler;
        this.requestToken = requestToken;
        this.transportResult = transportResult;
        this.respmsg = respmsg;

    }

    /**
     * The task only stores these and passes them to the handler; it never reads or changes them
     * itself.
     */
    private final ITransportHandler handler;
    private final RequestToken requestToken;
    private final TransportResult transportResult;
    private final IDataBuffer respmsg;

    @Override
    public Result call() throws Exception {

        final int METHOD_ID = 0x00270000;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        // An exception from the handler propagates and skips the leave log.
        Result retval = handler.ackReceiveRespmsg(requestToken, transportResult, respmsg);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Utility.resultToString(retval));
        }

        return retval;
    }

}
