/*
 * Names two stop types numbered from 1, so a new instance's value, 0, is neither of them until it
 * is set.
 */
package com.teltaria.android.andred.jni.enums;

public class StopType {
	
	public int value;
	
public static final int NORMAL           = 1;
	
	public static final int FORCIBLE         = 2;
}
