/*
 * Client-side store settings: content URI, store path, and nullable insert, update and delete
 * flags.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ClientDataStore {
    public String contentUri;
    public String storePath;
    public Boolean insertAllowed;
    public Boolean updateAllowed;
    public Boolean deleteAllowed;
}
