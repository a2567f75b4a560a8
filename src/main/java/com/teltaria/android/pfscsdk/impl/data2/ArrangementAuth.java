/*
 * ArrangementBase subtype with nothing beyond the inherited id and store view reference.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ArrangementAuth extends ArrangementBase {
}
