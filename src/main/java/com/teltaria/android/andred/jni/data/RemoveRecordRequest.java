/*
 * Pairs a LUID with its resolved-conflict information.
 */
package com.teltaria.android.andred.jni.data;

public class RemoveRecordRequest {
	
	public Luid luid;
	
	public ResolvedConflictInfo resolvedConflictInfo;
}
