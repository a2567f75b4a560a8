/*
 * Groups a store id, a Luid, a CollisionReason and the AllocateRecordRequest they apply to.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.CollisionReason;

public class ResolveCollisionRequest
{
    public int storeId;
    public Luid luid;
    public CollisionReason collisionReason;
    public AllocateRecordRequest request;
}
