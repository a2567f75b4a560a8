/*
 * Looks up server record URIs for a set of luids on a background thread. It calls
 * IRecordStateProvider.getServerRecordUris with the store id, luid array, a ResultVec and a
 * StringOptVec. No argument is validated. If the provider throws, the exception propagates out of
 * call() instead of a Result being returned.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.data.StringOptVec;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordStateProvider;

import java.util.concurrent.Callable;

/**
 * The internal URI query task.<br>
 * call {@link IRecordStateProvider#getServerRecordUris(int, Luid[], ResultVec, StringOptVec) }under background thread.
 */
public final class GetServerRecordUrisTask implements Callable<Result> {
    private final IRecordStateProvider provider;
    private final int storeId;
    private final Luid[] luids;
    private final ResultVec results;
    private final StringOptVec uris;

    /**
     * Constructs a new task instance with the specified parameters.
     */
    public GetServerRecordUrisTask(IRecordStateProvider provider, int storeId, Luid[] luids, ResultVec results,
                                   StringOptVec uris) {
        this.provider = provider;
        this.storeId = storeId;
        this.luids = luids;
        this.results = results;
        this.uris = uris;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.concurrent.Callable#call()
     */
    public Result call() throws Exception {
        final int logId = 3670016;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        // The task does not use any value this call returns; per-record outcomes can reach the
        // caller only through the results and uris objects it passed in.
        this.provider.getServerRecordUris(this.storeId, this.luids, this.results, this.uris);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }

        // This Result is the same on every normal completion, so a caller cannot learn any
        // record's outcome from it.
        return new Result(0);
    }
}
