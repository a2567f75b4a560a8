/*
 * Six comparison operator constants, from EQ through GE.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public enum ConditionOperator {
    EQ, NE, LT, LE, GT, GE,
}
