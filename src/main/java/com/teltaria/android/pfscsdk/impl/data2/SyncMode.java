package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync mode by id, grouping its arguments and arrangement references in lists that start empty,
 * plus a tweakable-parameter reference.
 */
public final class SyncMode {
    public String id;
    public final List<Argument> arguments = new ArrayList<>();
    public final List<ArrangementRef> arrangementRefs = new ArrayList<>();
    public TweakableParamIdRef tweakableParamIdRef;
}
