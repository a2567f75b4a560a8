package com.teltaria.android.pfscsdk.impl.pendeddatabase;

/**
 * The class to wrap structures.
 * @param <T> Type
 */
/*package*/class Receiver<T> {
    /** Application data. */
    public T value;
}
