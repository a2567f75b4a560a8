/*
 * Holds two authentication-type int constants, Basic as 0 and MD5 as 1, and no instance state.
 */
package com.teltaria.android.andred.jni.enums;

public class AuthType {
	
	public static final int Basic = 0;
	public static final int MD5   = 1;

}
