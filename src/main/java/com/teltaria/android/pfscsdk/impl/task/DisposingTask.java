package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.WrenchStorage;
import com.teltaria.android.andred.jni.WrenchStorageManager;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.Wrench;
import com.teltaria.android.pfscsdk.impl.measure.WrenchManager;

import java.util.concurrent.Callable;

/**
 * The internal object disposing task.<br>
 * dispose the native object without blocking UI thread.
 */
public final class DisposingTask implements Callable<Boolean> {
    private Wrench pfsEngine;
    private WrenchStorage storage;

    /**
     * Constructs a new disposer instance with the specified parameters.
     */
    public DisposingTask(Wrench pfsEngine, WrenchStorage storage) {
        this.pfsEngine = pfsEngine;
        this.storage = storage;
    }

    /**
     * The engine is disposed before the storage; keep this order. Neither argument is checked
     * here, so null handling is left to the two managers. This returns TRUE whenever both calls
     * finish without throwing.
     */
    public Boolean call() throws Exception {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(393216);
        }

        WrenchManager.disposeWrench(this.pfsEngine);
        WrenchStorageManager.disposeStorage(this.storage);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(393216, 0);
        }

        return Boolean.TRUE;
    }
}
