package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Holds the server-side store path string of a data store.
 */
public final class ServerDataStore {
    public String storePath;
}
