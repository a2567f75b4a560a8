package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

/**
 * Server setting plus a list of tweakable parameter sets, which starts empty.
 */
public final class SyncParam {
    public Server server;
    public final List<TweakableParam> tweakableParams = new ArrayList<>();
}
