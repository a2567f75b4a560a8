/*
 * Returns one chunk of a record-body read: result, data type, data buffer, patch type and whether
 * it is the last chunk.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.enums.RecpatchType;
import com.teltaria.android.andred.jni.enums.Result;

public class ReadRecbodyResponse {

	public Result result;

	public DataTypeId datatypeId;

	public IDataBuffer dataBuf;

	public RecpatchType recpatchType;

	public boolean isLastChunk;
}
