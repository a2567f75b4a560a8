/*
 * Shared constants: two intent action strings, two groups of integer event codes, two application
 * name strings and a root path name.
 */
package com.brivelor.sync;

public class Constants {

	public static final String SYNC_REFRESH_INTENT = "com.kiibox.action.SYNC_DATA_REFRESH_ALL";
	
	public static final String SYNC_NEW_PIC_INTENT = "com.brivelor.android.sync.NEW_SHARE_PICTURE";
	
	/**
	 * Media events are numbered from 0 upward.
	 */
	public static final int EVENT_MEDIASTORE_CHANGED = 0;
	public static final int EVENT_START_IMPORT_MEDIA = 1;
	public static final int EVENT_IMPORT_FINISHED = 2;
	public static final int EVENT_START_SCAN_DELETED = 3;
	
	
	/**
	 * Account events use a separate range starting at 4097, so their codes cannot collide with the
	 * media codes above.
	 */
	public static final int EVENT_POKE_NEW_USER = 4097;
	public static final int EVENT_VERIFIED_EMAIL = 4098;
	public static final int EVENT_VERIFIED_PHONE = 4099;
	public static final int EVENT_ACCOUNT_VERIFIED = 4100;
	
	
    public static final String APPLICATION_KIIBOX = "KiiBox";
    
    public static final String APPLICATION_ASTRO = "Astro";
    
    public static final String KIIFILE_ROOT_PATHNAME = "Others";
    	
}
