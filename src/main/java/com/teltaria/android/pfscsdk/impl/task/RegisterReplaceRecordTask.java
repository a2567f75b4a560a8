/*
 * Registers the replacement of one record in a store through a record change logger, using the
 * given RecordSummary and RegisterType, and returns the logger's Result. The logger, summary and
 * register type are checked in that order. The first one missing ends the call with Result
 * -2147483647 and its own leave code when logging is on, and the logger is not called.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class RegisterReplaceRecordTask implements Callable<Result> {
    /**
     * Keeps the arguments as given; null checks happen only when call runs.
     */
    public RegisterReplaceRecordTask(IRecordChangeLogger ircl, int sid, RecordSummary rs, RegisterType rt) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.recordSummary = rs;
        this.registerType = rt;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(983040);
        }

        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(983040, 0);
            }
            return new Result(-2147483647);
        }

        if (this.recordSummary == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(983040, 1);
            }
            return new Result(-2147483647);
        }

        // The register type is required here, while the batch replace task takes none.
        if (this.registerType == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(983040, 2);
            }
            return new Result(-2147483647);
        }

        // storeId is forwarded without a range check, and the logger's Result is returned as is,
        // so its status reaches the caller unchanged.
        Result result = this.recordChangeLogger.registerReplaceRecord(this.storeId, this.recordSummary, this.registerType);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(983040, 3);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final RecordSummary recordSummary;
    private final RegisterType registerType;
}
