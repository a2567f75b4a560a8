/*
 * Holds conditions as a list of lists; the outer list is final and starts empty.
 */
package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;

public final class EvalConditionsList {
    public final ArrayList<ArrayList<EvalCondition>> list = new ArrayList<>();
}
