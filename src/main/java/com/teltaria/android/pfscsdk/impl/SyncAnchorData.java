/*
 * Pairs a SyncAnchor with a NextNonceId in two final fields, both set once by the constructor.
 */
package com.teltaria.android.pfscsdk.impl;

import com.teltaria.android.andred.jni.data.NextNonceId;
import com.teltaria.android.andred.jni.data.SyncAnchor;

public final class SyncAnchorData {
    public final SyncAnchor anchor;
    public final NextNonceId nonceId;

    /**
     * Stores both arguments as given; null is not rejected.
     */
    public SyncAnchorData(final SyncAnchor anchor, final NextNonceId nonceId) {
        this.anchor = anchor;
        this.nonceId = nonceId;
    }

}
