/*
 * Holds an arrangement progress code in a mutable int and relies on Java serialization, not
 * Parcelable, to travel. The one constructor takes no argument, so callers set value afterwards;
 * until then it is 0, WAITING.
 */
package com.teltaria.android.andred.jni.enums;

import java.io.Serializable;

public class ArrangementProgressState implements Serializable {
	
	/**
	 * Changing this number makes deserialization reject objects written under the old one.
	 */
	private static final long serialVersionUID = 2968924289052271394L;

	public int value;
	
	public ArrangementProgressState(){}
	
	/**
	 * Codes run from 0 to 11 with no gaps and are not combined as bit flags, so compare them by
	 * equality; for example ONGOING_UPLOAD is 9, not ONGOING plus 8.
	 */
	public static final int WAITING                           = 0;
	public static final int ONGOING                           = 1;
	public static final int DONE                              = 2;
	public static final int CANCELLED                         = 3;
	public static final int FAILED_OVERHAULREQUIRED           = 4;
	public static final int FAILED_REARRANGEMENTREQUIRED      = 5;
	public static final int FAILED_DONE_PARTIALLY             = 6;
	public static final int FAILED_NOTFOUND                   = 7;
	public static final int ONGOING_DOWNLOAD                  = 8;
	public static final int ONGOING_UPLOAD                    = 9;
	public static final int ONGOING_OVERHAUL                  = 10;
	public static final int UNCHANGED                         = 11;
}
