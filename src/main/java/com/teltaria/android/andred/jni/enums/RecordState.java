/*
 * Lists 22 record states, numbered 0 to 21 without gaps, as int codes. They cover missing and
 * completed records, pending client changes, server transfers in progress, and conflict and
 * verification states. There is no constructor, so a new instance's value is 0, NOTFOUND, until it
 * is assigned.
 */
package com.teltaria.android.andred.jni.enums;

/**
 * RecordState型を定義するクラス。
 *
 */
public class RecordState {
	
	/** KVS要素の値 */
	public int value;
    
    public static final int NOTFOUND                         = 0;
    public static final int COMPLETED                        = 1;
    public static final int BAD_RECORD                       = 2;
    public static final int SKELETONIZED                     = 3;
    public static final int OBSOLETED                        = 4;
    /**
     * The client add and replace codes each go through WAITING, ONGOING and NOTVERIFIED codes,
     * while client delete has a WAITING code alone.
     */
    public static final int CLIENT_ADD_WAITING               = 5;
    public static final int CLIENT_ADD_ONGOING               = 6;
    public static final int CLIENT_ADD_NOTVERIFIED           = 7;
    public static final int CLIENT_REPLACE_WAITING           = 8;
    public static final int CLIENT_REPLACE_ONGOING           = 9;
    public static final int CLIENT_REPLACE_NOTVERIFIED       = 10;
    public static final int CLIENT_DELETE_WAITING            = 11;
    /**
     * Server add and replace each have separate RECHDR and RECBODY ongoing codes, while server
     * delete has a single ongoing code.
     */
    public static final int SERVER_ADD_RECHDR_ONGOING        = 12;
    public static final int SERVER_ADD_RECBODY_ONGOING       = 13;
    public static final int SERVER_REPLACE_RECHDR_ONGOING    = 14;
    public static final int SERVER_REPLACE_RECBODY_ONGOING   = 15;
    public static final int SERVER_DELETE_ONGOING            = 16;
    public static final int COLLISION                        = 17;
    public static final int DUPLICATION                      = 18;
    public static final int COPY_NOTVERIFIED                 = 19;
    public static final int RETRIEVE_RECHDR_REQUIRED         = 20;
    public static final int RECHDR_COMPLETED                 = 21;

}
