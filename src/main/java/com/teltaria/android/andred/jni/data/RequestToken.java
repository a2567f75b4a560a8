/*
 * Wraps a single int value in a mutable object.
 */
package com.teltaria.android.andred.jni.data;

public class RequestToken
{
    public int value;
}
