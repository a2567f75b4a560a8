/*
 * Names four match types, 0 to 3, held in a mutable value. The one constructor sets that value
 * from any int without checking it, and there is no default instance.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * MatchType型を定義するクラス。
 *
 */
public class MatchType {

	/** KVS要素の値 */
	public int value;

	public static final int ACCUMULATIVE = 0;

	public static final int SUCCESSIVE   = 1;

	public static final int CURRENT      = 2;

	public static final int PREVIOUS     = 3;
	
	/**
	 * コンストラクタ。
	 * @param value KVS要素の値。
	 */
	public MatchType(int value) {
		this.value = value;
	}

}
