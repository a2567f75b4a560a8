package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;

/**
 * Same shape as RetrievalPolicy: Mode, Level and a record view reference list that starts empty.
 */
public final class TransmissionPolicy {
    public Mode mode;
    public Level level;
    public final ArrayList<RecViewRef> recViewRefs = new ArrayList<>();
}
