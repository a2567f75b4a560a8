package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Holds a single record view name; DataType keeps a list of these.
 */
public final class RecView {
    public String name;
}
