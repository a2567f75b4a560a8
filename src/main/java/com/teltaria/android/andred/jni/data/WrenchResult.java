/*
 * Wraps a single int result code.
 */
package com.teltaria.android.andred.jni.data;

public class WrenchResult
{
    public int   result;
}
