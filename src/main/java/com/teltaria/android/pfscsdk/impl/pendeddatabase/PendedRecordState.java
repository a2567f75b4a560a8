package com.teltaria.android.pfscsdk.impl.pendeddatabase;

/**
 * The class for manage array keys which are pended record data.
 */
public class PendedRecordState {
    /** Datastore ID. */
    public final int datastoreId;
    /** Column name in the data source. */
    public final String sourceId;
    /** Column name in collaboration service datas. */
    public final String targetId;
    /** Reason code for which this column is pended. */
    public final int pendedReason;

    /**
     * Constructor.
     */
    protected PendedRecordState(final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        // The fields are final and set only here, so an instance never changes after construction.
        // The reason code is not checked against the 0 to 3 range.
        this.datastoreId = datastoreId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.pendedReason = pendedReason;
    }

    /**
     * Get a PendedRecordState instance.
     * @param datastoreId Datastore ID.
     * @param sourceId Column name in the data source.
     * @param targetId Column name in collaboration service datas.
     * @param pendedReason Reason code for which this column is pended.
     * @return PendedRecordState.
     */
    public static PendedRecordState newInstance(final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        // This is the public factory for callers outside this package that are not subclasses,
        // since they cannot reach the protected constructor.
        PendedRecordState retval = new PendedRecordState(datastoreId, sourceId, targetId, pendedReason);
        return retval;
    }
}
