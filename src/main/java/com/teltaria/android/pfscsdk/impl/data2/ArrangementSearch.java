/*
 * Arrangement variant combining both transmission and retrieval policies, a resolve-policy
 * reference and an anchor store reference; any left unassigned stay null.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ArrangementSearch extends ArrangementBase {
    public TransmissionPolicy transmissionPolicy;
    public RetrievalPolicy retrievalPolicy;
    public ResolvePolicyIdRef resolvePolicyIdRef;
    public AnchorStoreIdRef anchorStoreIdRef;
}
