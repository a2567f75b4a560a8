/*
 * Names three conflict types from 0 to 2; with no constructor, a new instance's value is 0, NONE,
 * until it is assigned.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * ConflictType型を定義するクラス。
 *
 */
public class ConflictType {
	
	/** KVS要素の値 */
	public int value;
	
    public static final int NONE                  = 0;
    public static final int COLLISION             = 1;
    public static final int DUPLICATION           = 2;

}
