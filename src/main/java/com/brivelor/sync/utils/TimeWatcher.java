/*
 * Measures the wall-clock time between checkpoints and logs it in milliseconds.
 */
package com.brivelor.sync.utils;

import android.util.Log;

public class TimeWatcher {
    private long _begin;
    private long _end;
    private static final boolean ENABLED = true;

    public TimeWatcher() {
        start();
    }

    public void start() {
        _begin = System.currentTimeMillis();
    }

    /**
     * Logs the time since the last start or show, then restarts the clock, so consecutive calls
     * report each interval rather than a running total.
     */
    public void show(String Tag, String message) {
        if (ENABLED) {
            _end = System.currentTimeMillis();
            Log.i(Tag, message + ": " + (_end - _begin) + "ms");
            start();
        }
    }


}
