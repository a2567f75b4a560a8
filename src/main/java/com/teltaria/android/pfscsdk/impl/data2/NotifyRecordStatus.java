package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Query string, status and reject-reason field names, and a nullable notify count.
 */
public final class NotifyRecordStatus {
    public String query;
    public String statusFieldName;
    public String rejectReasonFieldName;
    public Integer notifyCount;
}
