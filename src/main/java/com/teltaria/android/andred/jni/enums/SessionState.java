/*
 * Names three session states; with no constructor, a new instance's value is 0, NOTFOUND, until it
 * is assigned.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * SessionState型を定義するクラス。
 *
 */
public class SessionState {
	
	/** KVS要素の値 */
	public int value;

	public static final int NOTFOUND = 0;
	
	public static final int RUNNING = 1;
	
	public static final int PAUSED = 2;

}
