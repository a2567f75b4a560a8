package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Holds one directory path string; DataStore refers to it.
 */
public final class PendedRecordDirectory {
    public String path;
}
