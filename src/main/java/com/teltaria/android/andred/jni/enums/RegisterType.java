/*
 * Names two registration types. The no-argument constructor leaves 0, NORMAL, and the int
 * constructor takes any value without checking it.
 */
package com.teltaria.android.andred.jni.enums;

public class RegisterType {
	
	public int value;
    
    public RegisterType() {}
    
    public RegisterType(int value) {
        this.value = value;
    }
	
	public static final int NORMAL = 0;
	public static final int FORCIBLE = 1;
}
