/*
 * Per-store sync settings: patch type, arrangements, nonce id, default collision and duplication
 * resolution types, and default tweakable features. The constructor makes each nested object field
 * except arrangements non-null, so callers can set their members directly. arrangements stays null
 * and storeId stays 0 until they are assigned.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.data.arrangement.Arrangement;
import com.teltaria.android.andred.jni.enums.RecpatchType;
import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;

public class SyncProfile
{
    public int                            storeId;
    public RecpatchType                   recpatchType;
    public Arrangement[]                  arrangements;
    public NextNonceId                    nonceId;
    public ResolveCollisionType           defaultResolveCollisionType;
    public ResolveDuplicationType         defaultResolveDuplicationType;
    public TweakableFeature               defaultTweakableFeature;

    
    /**
     * Fills in fresh default objects for five nested fields so setters on them need no null check.
     */
    public SyncProfile()
    {
    	this.recpatchType = new RecpatchType();
    	this.nonceId = new NextNonceId();
    	this.defaultResolveCollisionType = new ResolveCollisionType();
    	this.defaultResolveDuplicationType = new ResolveDuplicationType();
    	this.defaultTweakableFeature = new TweakableFeature();
    }
}
