package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Pairs a literal text with an argument id reference; either may be null.
 */
public final class Level {
    public String text;
    public String argumentIdRef;
}
