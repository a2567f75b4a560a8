/*
 * Mutable box around one boolean, settable by whoever holds the reference.
 */
package com.teltaria.android.andred.jni.data;

public class BooleanHolder {
	public boolean value;
}
