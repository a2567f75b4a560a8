/*
 * Wraps one int nonce value as a serializable object.
 */
package com.teltaria.android.andred.jni.data;

import java.io.Serializable;

public class NextNonceId implements Serializable {

	private static final long serialVersionUID = -2309404757767834851L;

	public int value;
	
}
