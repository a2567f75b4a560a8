/*
 * Wraps an array of Strings.
 */
package com.teltaria.android.andred.jni.data;

public class StringOptVec
{
    public String[] value;
}
