/*
 * EvalCondition subtype for int properties, with nothing added to the base.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class EvalPropertyInt extends EvalCondition {
}
