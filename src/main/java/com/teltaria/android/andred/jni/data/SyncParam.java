/*
 * Connection settings: auth type, URL, credentials and default tweakable limits.
 */
package com.teltaria.android.andred.jni.data;

public class SyncParam
{
    public int                authType;
	
	public String             url;
	
	public String             authUsername;
	
	public String             authPassword;
	
    public TweakableParam     defaultTweakableParam;
	
	/**
	 * Creates an empty TweakableParam so defaultTweakableParam is never null on a new instance,
	 * while the other fields stay null or 0.
	 */
	public SyncParam()
	{
		this.defaultTweakableParam = new TweakableParam();
	}

}
