/*
 * Wraps one IRecordIOHandler.ackResolveDuplication call as a Callable<Result>. The handler, token
 * and duplication response are captured at construction and passed on unchanged. call logs entry,
 * runs the handler, logs its Result as text when leaving and returns it.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveDuplicationResponse;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordIOHandler;

import java.util.concurrent.Callable;

public final class AckResolveDuplicationTask implements Callable<Result> {

    public AckResolveDuplicationTask(IRecordIOHandler handler, RequestToken token, ResolveDuplicationResponse response) {

        this.handler = handler;
        this.token = token;
        this.response = response;

    }

    private final IRecordIOHandler handler;
    private final RequestToken token;
    private final ResolveDuplicationResponse response;

    @Override
    public Result call() throws Exception {

        final int METHOD_ID = 0x00240000;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        // An exception from the handler leaves call before the leave log is written.
        Result retval = handler.ackResolveDuplication(token, response);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Utility.resultToString(retval));
        }

        return retval;
    }

}
