/*
 * Wraps a failed-registration reason whose one defined code is DUPLICATION, 0.
 */
package com.teltaria.android.andred.jni.enums;

public class FailedRegisterReason {
	
	public int value;
    
    public FailedRegisterReason() {}
    
    public FailedRegisterReason(int value) {
        // Any value but 0 throws, so 1 gives "invalid FailedRegisterReason value 1.". The
        // no-argument constructor also yields 0.
        if (value != 0) {
            throw new IllegalArgumentException(String.format("invalid FailedRegisterReason value %d.", value));
        }
        
        this.value = value;
    }
	
	public static final int DUPLICATION = 0;
}
