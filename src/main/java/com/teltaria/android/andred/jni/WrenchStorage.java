/*
 * Holds a native storage handle as an int. WrenchManager.createWrench reads it from the same
 * package.
 */
package com.teltaria.android.andred.jni;

public class WrenchStorage {
	/**
	 * The default 0 is always overwritten by the constructor.
	 */
	int pointer = 0;
	
	public WrenchStorage(int pWrenchStorage) {
		this.pointer = pWrenchStorage;
	}
}
