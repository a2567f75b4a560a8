/*
 * Wraps an array of Result values.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.Result;

public class ResultVec
{
    public Result[] value;
}
