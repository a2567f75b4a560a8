/*
 * Per-store feature switches and optional limits.
 */
package com.teltaria.android.andred.jni.data;

public class TweakableFeature
{
    public int                          storeId;
    
    /**
     * The Integer fields are boxed so null can mean not set, unlike the int storeId and boolean
     * useMergeKeySearch, which default to 0 and false.
     */
    public Integer                      fieldFilterIndex;
	
    public boolean                      useMergeKeySearch;
	
    public Integer                      maxObsoletenessCheckObjCount;
	
    public Integer                      maxResultsItemCountPerRespmsg;
}
