/*
 * Wraps an Android ContentResolver so that each provider call runs between two TimeLogger calls.
 * Before delegating, it calls suspendServiceTimeAndResumeAppTime, and once the resolver returns it
 * calls resumeServiceTimeAndSuspendAppTime. Each method forwards its arguments unchanged and
 * returns the resolver's result as is. The switches are static calls, so the timing state lives in
 * TimeLogger rather than in this object, and the other wrappers in this package call into the same
 * TimeLogger.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

public final class ContentResolverWrapper {
    /**
     * The resolver that every method delegates to; it is set once in the constructor and never
     * replaced.
     */
    private final ContentResolver resolver;

    public ContentResolverWrapper(ContentResolver resolver) {
        this.resolver = resolver;
    }
    public ContentProviderResult[] applyBatch(String authority,
            ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        // If applyBatch throws RemoteException or OperationApplicationException, the switch-back
        // call still runs before the exception propagates.
        TimeLogger.suspendServiceTimeAndResumeAppTime();
        // Declared outside the try so that it can still be returned after the finally block has
        // switched the timing back.
        ContentProviderResult[] retval;
        try {
            retval = resolver.applyBatch(authority, operations);
        } finally {
            TimeLogger.resumeServiceTimeAndSuspendAppTime();
        }
        return retval;
    }
    public Uri insert(Uri uri, ContentValues values) {
        TimeLogger.suspendServiceTimeAndResumeAppTime();
        Uri retval = resolver.insert(uri, values);
        TimeLogger.resumeServiceTimeAndSuspendAppTime();
        return retval;
    }
    public int update(Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
        TimeLogger.suspendServiceTimeAndResumeAppTime();
        int retval = resolver.update(uri, values, where, selectionArgs);
        TimeLogger.resumeServiceTimeAndSuspendAppTime();
        return retval;
    }
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        TimeLogger.suspendServiceTimeAndResumeAppTime();
        // Only the query call itself sits inside the timing bracket; the caller reads rows from
        // the returned Cursor after the switch back, so that reading falls outside it.
        Cursor retval = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        TimeLogger.resumeServiceTimeAndSuspendAppTime();
        return retval;
    }
    public int delete(Uri uri, String where, String[] selectionArgs) {
        TimeLogger.suspendServiceTimeAndResumeAppTime();
        int retval = resolver.delete(uri, where, selectionArgs);
        TimeLogger.resumeServiceTimeAndSuspendAppTime();
        return retval;
    }

}
