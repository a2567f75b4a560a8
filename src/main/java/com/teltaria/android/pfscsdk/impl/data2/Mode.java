package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Literal mode text alongside an argument id reference; both nullable.
 */
public final class Mode {
    public String text;
    public String argumentIdRef;
}
