/*
 * Names six rejection reasons, 0 to 5. With no constructor, value starts at 0, FORMAT, and is set
 * directly.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * RejectedReason型を定義するクラス。
 *
 */
public class RejectedReason {

	/** KVS要素の値 */
	public int value;

	public static final int FORMAT = 0;

	public static final int CONSISTENCY = 1;

	public static final int SERVER_TEMPORARY = 2;

	public static final int MAX_OBJSIZE_EXCEEDED = 3;

	public static final int CHUNK_INCONSISTENCY = 4;

	public static final int QUOTA_EXCEEDED = 5;
}
