/*
 * Registers the addition of one record to a store through a record change logger, using the given
 * RecordSummary and RegisterType, and returns the logger's Result. The logger, summary and
 * register type are checked in that order. The first one missing ends the call with Result
 * -2147483647 and its own leave code when logging is on.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class RegisterAddRecordTask implements Callable<Result> {
    /**
     * Stores the arguments without checking them; all null handling happens in call.
     */
    public RegisterAddRecordTask(IRecordChangeLogger ircl, int sid, RecordSummary rs, RegisterType rt) {
        this.recordChangeLogger = ircl;
        this.storeId = sid;
        this.recordSummary = rs;
        this.registerType = rt;
    }

    @Override
    public Result call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(851968);
        }
        if (this.recordChangeLogger == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(851968, 0);
            }
            return new Result(-2147483647);
        }
        if (this.recordSummary == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(851968, 1);
            }
            return new Result(-2147483647);
        }
        // The register type is required here, unlike in the batch add task, which takes none.
        if (this.registerType == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(851968, 2);
            }
            return new Result(-2147483647);
        }
        // storeId is forwarded with no range check, and the Result comes back unchanged, so
        // callers see the logger's own status.
        Result result = this.recordChangeLogger.registerAddRecord(this.storeId, this.recordSummary, this.registerType);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(851968, 3);
        }
        return result;
    }

    private final IRecordChangeLogger recordChangeLogger;
    private final int storeId;
    private final RecordSummary recordSummary;
    private final RegisterType registerType;
}
