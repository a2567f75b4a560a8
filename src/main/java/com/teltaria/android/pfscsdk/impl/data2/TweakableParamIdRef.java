package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Tweakable parameter reference as literal text or an argument id reference.
 */
public final class TweakableParamIdRef {
    public String text;
    public String argumentIdRef;
}
