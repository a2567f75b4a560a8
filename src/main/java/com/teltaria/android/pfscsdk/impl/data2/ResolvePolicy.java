package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Resolve policy keyed by id, holding default collision and duplication handling.
 */
public final class ResolvePolicy {
    public String id;
    public DefaultResolveCollision defaultResolveCollision;
    public DefaultResolveDuplication defaultResolveDuplication;
}
