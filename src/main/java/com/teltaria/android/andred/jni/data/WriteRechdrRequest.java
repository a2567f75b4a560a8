/*
 * Header-write request naming the store, data type and Luid, with body-omission flag, optional
 * field filter, conflict info and summary property values.
 */
package com.teltaria.android.andred.jni.data;

public class WriteRechdrRequest
{
    public int                           storeId;
    public int                           dataTypeId;
    public Luid                          luid;
    public boolean                       isRecbodyOmitted;
    
    /**
     * Boxed, so null means no field filter.
     */
    public Integer                       fieldFilterIndex;
    
    public ResolvedConflictInfo          resolvedConflictInfo;
    public IndexedPropertyValue []       summaryPropertyValues;

}
