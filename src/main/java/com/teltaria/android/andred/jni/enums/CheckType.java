package com.teltaria.android.andred.jni.enums;

/**
 * CheckType型を定義するクラス。
 *
 */
public class CheckType {
	
	/** KVS要素の値 */
	public int value;

	/**
	 * コンストラクタ。
	 * @param value KVS要素の値。
	 */
	public CheckType(int value) {
		// Stored unchecked. Only 0 and 1 have named meanings.
		this.value = value;
	}
	
	/** チェックなし。 */
	public static final int NORMAL = 0;
	/** 詳細チェック。 */
	public static final int DETAIL = 1;
}
