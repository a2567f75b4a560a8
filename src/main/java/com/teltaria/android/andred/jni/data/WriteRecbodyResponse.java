/*
 * Wraps the Result of a record-body write.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.Result;

public class WriteRecbodyResponse
{
    public Result        result;
}
