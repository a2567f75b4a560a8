package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Named set of nullable transport and server timeouts, message and object size limits, per-message
 * command limits, an auth type and compression.
 */
public final class TweakableParam {
    public String id;
    public Integer transportTimeout;
    public Integer serverTimeout;
    public Integer maxMsgSize;
    public MaxCmdPerMsg maxCmdPerMsg;
    public Integer maxObjSize;
    public String authType;
    public String compression;
}
