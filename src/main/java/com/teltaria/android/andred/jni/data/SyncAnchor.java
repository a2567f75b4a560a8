/*
 * Serializable sync anchor made of a base retrieval condition string and an array of indexed
 * property ranges. toString needs sortListRange to be non-null, and the constructor makes sure of
 * that by starting it as an empty array.
 */
package com.teltaria.android.andred.jni.data;

import java.io.Serializable;

public class SyncAnchor implements Serializable
{
	private static final long serialVersionUID = -4572182138827540298L;

	/**
	 * Starts sortListRange as an empty array so toString's loop runs zero times instead of failing
	 * on null.
	 */
	public SyncAnchor()
	{
		this.sortListRange = new IndexedPropertyRange[0];
	}

	public String baseRetrievalCondition;

    public IndexedPropertyRange[] sortListRange;

    
	public String toString()
	{
		// Joins each range's toString with no separator, so two ranges rendering as "A" and "B"
		// give "AB".
		String sortListRangeString = "";
		for (IndexedPropertyRange indexedPropertyRange : this.sortListRange)
		{
			sortListRangeString += indexedPropertyRange.toString();
		}

        return
        String.format
        (
            "baseRetrievalCondition:\n" +
            "%s\n" +
            "sortListRange:\n" +
            "%s\n",
            this.baseRetrievalCondition,
            sortListRangeString
        );
	}
}
