/*
 * Wraps one of six property-attribute codes, 0 to 5, in a mutable value. Unlike several
 * neighbouring types it has no no-argument constructor, so each instance is built with an explicit
 * value, which goes unchecked.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * PropertyAttribute型を定義するクラス。
 *
 */
public class PropertyAttribute {
	
	/** 属性の値 */
	public int value;
	
	/**
	 * コンストラクタ。
	 * @param value 属性値。
	 */
	public PropertyAttribute(int value) {
		this.value = value;
	}
	
	/** SortKeyおよびFilterKey込みのKey属性。 */
	public static final int MERGE_SORT_FILTER_KEY = 0;
	/** SortKey込みのKey属性。 */
	public static final int SORT_FILTER_KEY       = 1;
	/** FilterKey込みのKey属性。 */
	public static final int FIELD_FILTER_KEY      = 2;
	/** Key属性。 */
	public static final int KEY                   = 3;
	/** 属性なし。 */
	public static final int NONE                  = 4;
	/** Temporal属性。 */
	public static final int TEMPORAL              = 5;
}
