/*
 * Default collision handling: a ResolveCollisionType plus nullable merge and server-resolve flags.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class DefaultResolveCollision {
    public ResolveCollisionType type;
    public Boolean merge;
    public Boolean serverResolve;
}
