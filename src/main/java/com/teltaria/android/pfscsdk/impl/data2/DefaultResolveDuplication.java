/*
 * Default duplication handling: a ResolveDuplicationType plus nullable merge and server-resolve
 * flags.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class DefaultResolveDuplication {
    public ResolveDuplicationType type;
    public Boolean merge;
    public Boolean serverResolve;
}
