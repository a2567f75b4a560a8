package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Mode and level kept as plain strings, unlike the Mode and Level classes.
 */
public final class RetrievalParam {
    public String mode;
    public String level;
}
