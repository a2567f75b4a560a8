package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;

/**
 * Retrieval Mode and Level objects plus record view references in a list that starts empty.
 */
public final class RetrievalPolicy {
    public Mode mode;
    public Level level;
    public final ArrayList<RecViewRef> recViewRefs = new ArrayList<>();
}
