/*
 * Wraps one id string; ArrangementSearch holds one in its anchorStoreIdRef field.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class AnchorStoreIdRef {
    public String id;
}
