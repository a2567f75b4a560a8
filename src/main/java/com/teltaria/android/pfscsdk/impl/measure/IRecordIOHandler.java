/*
 * Wraps the engine's record I/O handler so that the service's acknowledgements of engine requests
 * run between TimeLogger.suspendServiceTimeAndResumeEngineTime and
 * TimeLogger.resumeServiceTimeAndSuspendEngineTime. Every method takes the RequestToken that the
 * reply belongs to, plus either one response or an array of responses. It forwards them unchanged
 * and returns the engine's Result. The class holds only the delegate, and no matching of tokens to
 * requests is done here.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RemoveRecordResponse;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionResponse;
import com.teltaria.android.andred.jni.data.ResolveDuplicationResponse;
import com.teltaria.android.andred.jni.data.WriteRecbodyResponse;
import com.teltaria.android.andred.jni.data.WriteRechdrResponse;
import com.teltaria.android.andred.jni.enums.Result;

public final class IRecordIOHandler {
    /**
     * The type is written fully qualified because this class itself takes the simple name
     * IRecordIOHandler.
     */
    private final com.teltaria.android.andred.jni.IRecordIOHandler handler;

    public IRecordIOHandler(com.teltaria.android.andred.jni.IRecordIOHandler handler) {
        this.handler = handler;
    }

    /**
     * Array form: all allocation replies for one token go to the engine in a single call, so the
     * timing switch runs once per batch rather than once per record.
     */
    public Result ackAllocateRecords(RequestToken requestToken,
            AllocateRecordResponse[] allocateRecordResponses) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackAllocateRecords(requestToken, allocateRecordResponses);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * Single-response form: one recbody read reply per token and per call.
     */
    public Result ackReadRecbody(RequestToken requestToken, ReadRecbodyResponse response) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackReadRecbody(requestToken, response);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result ackResolveCollision(RequestToken requestToken,
            ResolveCollisionResponse resolveCollisionResponse) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackResolveCollision(requestToken, resolveCollisionResponse);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result ackResolveDuplication(RequestToken requestToken,
            ResolveDuplicationResponse resolveDuplicationResponse) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackResolveDuplication(requestToken, resolveDuplicationResponse);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result ackWriteRecbody(RequestToken requestToken, WriteRecbodyResponse response) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackWriteRecbody(requestToken, response);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    public Result ackWriteRechdr(RequestToken requestToken, WriteRechdrResponse response) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackWriteRechdr(requestToken, response);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }

    /**
     * Batches in the same way as ackAllocateRecords, with one token and one engine call for all
     * removal replies.
     */
    public Result ackRemoveRecords(RequestToken requestToken,
            RemoveRecordResponse[] removeRecordResponses) {
        TimeLogger.suspendServiceTimeAndResumeEngineTime();
        Result retval = handler.ackRemoveRecords(requestToken, removeRecordResponses);
        TimeLogger.resumeServiceTimeAndSuspendEngineTime();
        return retval;
    }
}
