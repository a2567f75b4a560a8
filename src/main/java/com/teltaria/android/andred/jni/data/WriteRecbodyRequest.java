/*
 * Request that carries one chunk of a record body for a store, data type and Luid. chunkIndex and
 * isLastChunk place the chunk in its sequence. fieldFilterIndex is optional and null when absent,
 * and recpatchType tells how the chunk is applied. toString renders every field except
 * recpatchType, which appears only as a fixed placeholder.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.enums.RecpatchType;

public class WriteRecbodyRequest
{
    public int                  storeId;
    public int                  dataTypeId;
    public Luid                 luid;
    public boolean              isLastChunk;
    
    public IDataBuffer          dataBuf;
    
    public int                  chunkIndex;
    public Integer              fieldFilterIndex;
    public RecpatchType         recpatchType;


    /**
     * Reads dataBuf.value, so dataBuf must be non-null. The buffer is turned into text through new
     * String, and a null fieldFilterIndex prints as "null".
     */
    public String toString()
	{
        return
        String.format
        (
            "luid:%s\n" +
            "storeId:%d\n" +
            "dataTypeId:%d\n" +
            "dataBuf.value:%s\n" +
            "chunkIndex:%d\n" +
            "isLastChunk:%s\n" +
            "fieldFilterIndex:%s\n" +
            "recpatchType:todo\n",
            luid,
            storeId,
            dataTypeId,
            new String(dataBuf.value),
            chunkIndex,
            isLastChunk,
            (fieldFilterIndex != null) ? fieldFilterIndex.toString() : "null"
        );
	}

}
