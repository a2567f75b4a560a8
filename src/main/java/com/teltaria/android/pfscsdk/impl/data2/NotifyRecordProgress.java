package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Content URI and query, plus the names of the record URI, percentage and updown fields.
 */
public final class NotifyRecordProgress {
    public String contentUri;
    public String query;
    public String recordUriFieldName;
    public String percentageFieldName;
    public String updownFieldName;
}
