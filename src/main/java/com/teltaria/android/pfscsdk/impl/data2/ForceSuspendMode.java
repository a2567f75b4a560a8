package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Empty, non-final class; SyncSetting holds one instance or null.
 */
public class ForceSuspendMode {
}
