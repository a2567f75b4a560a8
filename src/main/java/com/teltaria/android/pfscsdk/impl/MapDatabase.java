package com.teltaria.android.pfscsdk.impl;

import android.content.Context;

/**
 * Placeholder storage: getInstance returns null, getValue returns null and put returns false, so
 * callers must handle a null instance.
 */
public class MapDatabase {
    public static MapDatabase getInstance(Context context) {
        /*
         * WARN: This is template implementation.
         *   Implement on your environment.
         */
        return null;
    }

    public String getValue(String key) {
        return null;
    }

    public boolean put(String key, String value) {
        return false;
    }
}
