/*
 * Asks to read a record body by store, LUID and data type, with an offset, a maximum length and
 * two flags.
 */
package com.teltaria.android.andred.jni.data;

public class ReadRecbodyRequest {

	public int storeId;

	public Luid luid;

	public int dataTypeId;

	public int[] propertyValueIndex;

	public int dataStartOffset;

	public int dataMaxLength;

	public boolean instantTransmitting;

	public boolean isRecpatchAllowed;
}
