/*
 * Holds a count of record bodies to retrieve and an allocation flag.
 */
package com.teltaria.android.andred.jni.data;

public class OpenReqmsgReport {

	public int numberOfRecbodyToBeRetrieved;
	
	public boolean mayAllocateRecord;
}
