/*
 * Result of a header write plus whether the record body should be omitted.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.Result;

public class WriteRechdrResponse
{
    public Result        result;
    public boolean       omitRecbody;
	
	/**
	 * Calls result.toString() directly, so result must be non-null, and prints two lines with no
	 * trailing newline.
	 */
	public String toString()
	{
        return
        String.format
        (
            "result:%s\n" +
            "omitRecbody:%s",
            result.toString(),
			omitRecbody
        );
	}
}
