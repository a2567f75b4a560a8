/*
 * Arrangement variant adding a retrieval policy and a resolve-policy reference, both nullable.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ArrangementGet extends ArrangementBase {
    public RetrievalPolicy retrievalPolicy;
    public ResolvePolicyIdRef resolvePolicyIdRef;
}
