/*
 * Pairs a ConflictType with the Luid of the conflict target.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ConflictType;

public class ResolvedConflictInfo
{
   	public ConflictType conflictType;
	public Luid conflictTargetLuid;
}
