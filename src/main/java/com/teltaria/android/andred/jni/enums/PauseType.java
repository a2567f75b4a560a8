/*
 * Names two pause types; a new instance holds 0, NORMAL, until value is set.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * PauseType型を定義するクラス。
 *
 */
public class PauseType {

	/** KVS要素の値 */
	public int value;
	
	public static final int NORMAL    = 0;
	
	public static final int FORCIBLE  = 1;
}
