/*
 * Static pass-through that sets a charset in native code by its MIB enum number and returns the
 * native boolean result.
 */
package com.teltaria.android.andred.jni;

public final class PFSEngineJNIWrapperProperties {
	
	public static boolean setCharsetByMIBEnum(int charsetMIBEnum) {
		return _setCharsetByMIBEnum(charsetMIBEnum);
	}
	
	private native static boolean _setCharsetByMIBEnum(int charsetMIBEnum);
}
