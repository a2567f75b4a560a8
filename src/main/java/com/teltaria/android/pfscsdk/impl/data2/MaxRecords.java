package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Literal text for a record limit, or an argument id reference instead.
 */
public final class MaxRecords {
    public String text;
    public String argumentIdRef;
}
