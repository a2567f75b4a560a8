/*
 * Wraps a single id string; DataStore keeps a list of these.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class AnchorStore {
    public String id;
}
