/*
 * Holds three values of independent types in public mutable fields, with no constructor or
 * methods.
 */
package com.teltaria.android.pfscsdk.impl;

public class Triple<T1, T2, T3> {
    public T1 first;
    public T2 second;
    public T3 third;
}
