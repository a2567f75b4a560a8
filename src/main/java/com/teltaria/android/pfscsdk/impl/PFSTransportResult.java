/*
 * Names the integer transport result code 2 as a timeout.
 */
package com.teltaria.android.pfscsdk.impl;

public class PFSTransportResult {
    public static final int TIMEOUT= 2;
}
