package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Refers to a record view by data type reference and view name.
 */
public final class RecViewRef {
    public DataTypeIdRef dataTypeIdRef;
    public String name;
}
