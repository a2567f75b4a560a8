/*
 * Names three reset types, 0 to 2, in a value that the one constructor sets without checking, so
 * there is no default instance.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * ResetType型を定義するクラス。
 *
 */
public class ResetType {
	
	/** KVS要素の値 */
	public int value;

	/**
	 * コンストラクタ。
	 * @param value KVS要素の値。
	 */
	public ResetType(int value) {
		this.value = value;
	}

	public static final int UNMAP = 0;
	
	public static final int SKELETONIZE = 1;
	
	public static final int WIPE = 2;
}
