/*
 * Names a data store by idRef, together with a resolve-policy id string.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class DataStoreRef {
    public String idRef;
    public String resolvePolicyIdRef;
}
