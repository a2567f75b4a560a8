/*
 * Holds a Result value together with a Luid.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.Result;

public class RemoveRecordResponse
{
    public Result result;
    public Luid   luid;
}
