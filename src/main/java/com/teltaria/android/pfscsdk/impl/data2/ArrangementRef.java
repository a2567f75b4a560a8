/*
 * Names an arrangement by id reference and name, carrying its arguments in a list that starts
 * empty.
 */
package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

public final class ArrangementRef {
    public String idRef;
    public String name;
    public List<Argument> arguments = new ArrayList<>();
}
