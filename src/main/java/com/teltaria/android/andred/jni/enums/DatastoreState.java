/*
 * Names two datastore states; a new instance holds 0, SYNCED, until value is set.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * DatastoreState型を定義するクラス。
 *
 */
public class DatastoreState {

	/** KVS要素の値 */
	public int value;

	public static final int SYNCED   = 0;

	public static final int UNSYNCED = 1;
}
