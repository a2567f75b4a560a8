package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Resolve-policy reference as literal text or an argument id reference.
 */
public final class ResolvePolicyIdRef {
    public String text;
    public String argumentIdRef;
}
