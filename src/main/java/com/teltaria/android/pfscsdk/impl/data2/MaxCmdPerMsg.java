package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Three nullable per-message limits, for add, replace and delete commands.
 */
public final class MaxCmdPerMsg {
    public Integer add;
    public Integer replace;
    public Integer delete;
}
