/*
 * Holds one mutable value of type T in a public field.
 */
package com.teltaria.android.pfscsdk.impl;

public final class Receiver<T> {
    public T value;
}
