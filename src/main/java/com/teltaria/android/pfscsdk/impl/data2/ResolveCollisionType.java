package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Four collision outcomes, including BOTHWIN, which ResolveDuplicationType lacks.
 */
public enum ResolveCollisionType {
    CLIENTWIN, SERVERWIN, BOTHWIN, SERVERSTANDBY,
}
