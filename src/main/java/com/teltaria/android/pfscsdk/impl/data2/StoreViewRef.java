package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Wraps the idRef string of a store view, as each arrangement holds.
 */
public final class StoreViewRef {
    public String idRef;
}
