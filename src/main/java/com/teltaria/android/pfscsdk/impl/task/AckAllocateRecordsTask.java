/*
 * Wraps one IRecordIOHandler.ackAllocateRecords call as a Callable<Result>. The handler, request
 * token and response array are fixed at construction and passed on unchanged. call logs entry,
 * runs the handler, logs the Result as text on leaving and returns that Result.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordIOHandler;

import java.util.concurrent.Callable;

public final class AckAllocateRecordsTask implements Callable<Result> {

    public AckAllocateRecordsTask(IRecordIOHandler handler, RequestToken token, AllocateRecordResponse[] responses) {

        this.handler = handler;
        this.token = token;
        this.responses = responses;

    }

    private final IRecordIOHandler handler;
    private final RequestToken token;
    private final AllocateRecordResponse[] responses;

    @Override
    public Result call() throws Exception {

        final int METHOD_ID = 0x00200000;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        // An exception from the handler propagates out of call, and the leave log is then skipped.
        Result retval = handler.ackAllocateRecords(token, responses);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Utility.resultToString(retval));
        }

        return retval;

    }

}
