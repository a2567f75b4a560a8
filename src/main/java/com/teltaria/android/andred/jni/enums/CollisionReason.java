/*
 * Names three collision-reason ints; since there is no constructor, a new instance's value starts
 * at 0, BY_REPLACE.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * CollisionReason型を定義するクラス。
 *
 */
public class CollisionReason {
	
	/** KVS要素の値 */
	public int value;

	public static final int BY_REPLACE = 0;

	public static final int BY_DELETE = 1;

	public static final int BY_REPLACE_AND_DELETE = 2;
}
