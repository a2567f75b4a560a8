/*
 * An arrangement of the SEARCH kind that holds direction, retrieval mode, transmission mode and
 * sort order codes, all fixed at construction.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class SearchArrangement implements Arrangement {

    public final int direction;
    public final int retrievalMode;
    public final int transmissionMode;
    public final int sortOrder;
    /**
     * Kept as an instance field rather than a constant, but it is always SEARCH because it is
     * final and set here.
     */
    private final int arrangementType = ArrangementType.SEARCH;

    public SearchArrangement(int direction, int retrievalMode, int transmissionMode, int sortOrder) {
        this.direction = direction;
        this.retrievalMode = retrievalMode;
        this.transmissionMode = transmissionMode;
        this.sortOrder = sortOrder;
    }

    @Override
    public int getArrangementType() {
        return arrangementType;
    }
}
