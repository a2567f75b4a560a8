package com.brivelor.sync.utils;

/**
 * Base64 with the flags of android.util.Base64 (e.g. 10 = NO_WRAP | URL_SAFE).
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
