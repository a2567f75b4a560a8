/*
 * Serializable pairing of a store id with the array of Luids sent for it.
 */
package com.teltaria.android.andred.jni.data;

import java.io.Serializable;

public class SentRecords implements Serializable
{
	/**
	 * Fixed stream id: changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3111109656371781438L;

    public int    storeId;
    public Luid[] luids;
}
