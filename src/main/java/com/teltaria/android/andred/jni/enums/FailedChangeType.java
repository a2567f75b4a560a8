/*
 * Wraps one of four failed-change kinds, numbered 0 to 3.
 */
package com.teltaria.android.andred.jni.enums;

public class FailedChangeType {
	
	public int value;
	
	public FailedChangeType() {}
	
	public FailedChangeType(int value) {
		// Only 0 to 3 pass; 4 throws IllegalArgumentException with "invalid FailedChangeType value
		// 4.". The no-argument constructor skips this check and leaves 0, ADD.
		if (value != 0 && value != 1 && value != 2 && value != 3) {
			throw new IllegalArgumentException(String.format("invalid FailedChangeType value %d.", value));
		}
		
		this.value = value;
	}

	public static final int ADD      = 0;
	public static final int REPLACE  = 1;
	public static final int DELETE   = 2;
	public static final int PURGE    = 3;
}
