/*
 * String Argument subtype; its class alone distinguishes it from sibling argument kinds.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ArgumentString extends Argument {
}
