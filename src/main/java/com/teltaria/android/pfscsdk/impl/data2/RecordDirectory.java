package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Holds one record directory path; BaseDirectory and DataStore each reference one.
 */
public final class RecordDirectory {
    public String path;
}
