/*
 * Wraps an idRef string that names a data store.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class DataStoreIdRef {
    public String idRef;
}
