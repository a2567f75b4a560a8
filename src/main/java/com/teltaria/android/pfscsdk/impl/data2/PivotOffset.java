package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Pivot offset as literal text or an argument id reference, used by SortListRange.
 */
public final class PivotOffset {
    public String text;
    public String argumentIdRef;
}
