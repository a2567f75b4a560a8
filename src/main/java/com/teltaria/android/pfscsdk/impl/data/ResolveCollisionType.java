package com.teltaria.android.pfscsdk.impl.data;

/**
 * Integer codes for resolving a collision: client wins, server wins, both win, or server standby.
 */
public final class ResolveCollisionType {

	public static final int CLIENTWIN		= 0;
	public static final int SERVERWIN		= 1;
	public static final int BOTHWIN			= 2;
	public static final int SERVERSTANDBY	= 3;

}
