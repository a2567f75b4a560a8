package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Abstract base for arrangements, shared by subtypes: an id plus a store view reference.
 */
public abstract class ArrangementBase {
    public String id;
    public StoreViewRef storeViewRef;
}
