/*
 * Pairs a Result code with a Luid in one mutable object.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.Result;

public class AllocateRecordResponse {

	public Result result;
	public Luid luid;
}
