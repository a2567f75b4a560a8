/*
 * Device identity, client-defined data and optional timeout, charset-enum and sort settings.
 */
package com.teltaria.android.andred.jni.data;

public class WrenchParam
{
    public String   deviceId;
	
    public String   deviceName;
	
    public Object   clientImpleData;
	
	public Integer  recordIOAckTimeout;
	public Integer  mibEnum;
	public Integer  enabledGUVNSort;
	
	/**
	 * Starts the device strings empty rather than null and recordIOAckTimeout at -1, while
	 * mibEnum, enabledGUVNSort and clientImpleData stay null.
	 */
	public WrenchParam()
	{
		this.deviceId = "";
		this.deviceName = "";
		this.recordIOAckTimeout = -1;
		this.mibEnum = null;
		this.enabledGUVNSort = null;
	}
}
