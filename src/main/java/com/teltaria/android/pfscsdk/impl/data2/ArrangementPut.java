/*
 * Arrangement variant adding a transmission policy and a resolve-policy reference, both nullable.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ArrangementPut extends ArrangementBase {
    public TransmissionPolicy transmissionPolicy;
    public ResolvePolicyIdRef resolvePolicyIdRef;
}
