/*
 * Integer codes 0 to 2 naming the raw, basic and MD5 authentication kinds.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class AuthType {
	public static final int RAW		= 0;
	public static final int BASIC	= 1;
	public static final int MD5		= 2;

}
