package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Sort order text, or an argument id reference in its place.
 */
public final class SortOrders {
    public String text;
    public String argumentIdRef;
}
