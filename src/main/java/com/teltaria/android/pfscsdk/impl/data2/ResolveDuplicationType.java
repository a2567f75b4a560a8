package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Three duplication outcomes; unlike ResolveCollisionType, no BOTHWIN.
 */
public enum ResolveDuplicationType {
    CLIENTWIN, SERVERWIN, SERVERSTANDBY,
}
