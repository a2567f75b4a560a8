package com.brivelor.sync;

import java.util.List;

/**
 * KiiSyncCallbackInterface defines callbacks that have to be implemented by
 * app for customized response result.
 *
 */
public interface KiiSyncCallbackInterface {
    /**
     * Set the callback used by getAllAddressesFromPhone in sync.There is no
     * default implementation.
     *
     * @return the address list all contacts of the Phone.
     */
    List<String> getAllAddressesFromPhone();
}
