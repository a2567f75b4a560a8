/*
 * Groups a store id, a Luid and the AllocateRecordRequest they apply to.
 */
package com.teltaria.android.andred.jni.data;

public class ResolveDuplicationRequest
{
    public int storeId;
    public Luid luid;
    public AllocateRecordRequest request;
    
}
