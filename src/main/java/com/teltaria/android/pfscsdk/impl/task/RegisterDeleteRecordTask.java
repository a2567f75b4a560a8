/*
 * Registers the deletion of one record, identified by Luid within a store, through a record change
 * logger under the given RegisterType, and returns the logger's Result. The logger, the Luid and
 * the register type are checked in that order. The first missing one returns Result -2147483647
 * and logs its own leave code when logging is on, and the logger is not called.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class RegisterDeleteRecordTask implements Callable<Result> {
    /**
     * Stores the arguments only; validation is deferred to call.
     */
    public RegisterDeleteRecordTask(IRecordChangeLogger ircl, int sid, Luid lu, RegisterType rt) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.luid = lu;
        this.registerType = rt;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(1114112);
        }

        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1114112, 0);
            }
            return new Result(-2147483647);
        }

        if (this.luid == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1114112, 1);
            }
            return new Result(-2147483647);
        }

        // The register type is required for a single deletion, while the batch deletion task takes
        // none.
        if (this.registerType == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(1114112, 2);
            }
            return new Result(-2147483647);
        }

        // storeId may be any int, including 0 or a negative value, since nothing here checks it.
        // The Result is returned unchanged.
        Result result = this.recordChangeLogger.registerDeleteRecord(this.storeId, this.luid, this.registerType);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(1114112, 3);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final Luid luid;
    private final RegisterType registerType;
}
