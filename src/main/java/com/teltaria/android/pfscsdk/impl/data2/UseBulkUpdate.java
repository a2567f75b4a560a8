package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Holds a nullable bulk-update count for a data store.
 */
public final class UseBulkUpdate {
    public Integer count;
}
