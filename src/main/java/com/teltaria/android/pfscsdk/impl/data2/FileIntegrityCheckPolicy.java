package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Holds a nullable integer level for the file integrity check policy.
 */
public final class FileIntegrityCheckPolicy {
    public Integer level;
}
