/*
 * Mutable holder of two public values of independent types.
 */
package com.teltaria.android.pfscsdk.impl;

public final class Pair<T1, T2> {
    public T1 first;
    public T2 second;
}
