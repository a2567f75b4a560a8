/*
 * Receives sync session callbacks over a binder interface and forwards each one unchanged to the
 * ISyncHandler given at construction. The end-of-session callback also wakes every thread waiting
 * on SyncManager.mLock, so a caller blocked for a session can resume.
 */
package com.brivelor.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.teltaria.android.pfscsdk.ISyncListener;

class SyncListener extends ISyncListener.Stub {
    static final String TAG = "SyncListener";

    interface ISyncHandler {
        public void handleOnEndSession(Bundle notificationData);

        public void handleOnMessageCompleted(Bundle notificationData);

        public void handleOnPauseSession(Bundle notificationData);

        public void handleOnRejectedRecord(Bundle notificationData);

        public void handleOnSkippedRecord(Bundle notificationData);

    }

    private final ISyncHandler mSyncHandler;

    public SyncListener(ISyncHandler syncHandler, Handler osHandler) {
        mSyncHandler = syncHandler;
    }

    @Override
    public void onEndSession(Bundle notificationData) throws RemoteException {
        Log.d(TAG, "onSyncEnd");
        // The handler runs before notifyAll, so a woken waiter sees whatever state the handler
        // recorded.
        mSyncHandler.handleOnEndSession(notificationData);

        synchronized (SyncManager.mLock) {
            SyncManager.mLock.notifyAll();
        }
    }

    @Override
    public void onMessageCompleted(Bundle notificationData)
            throws RemoteException {
        Log.d(TAG, "onMessageComplete");
        mSyncHandler.handleOnMessageCompleted(notificationData);
    }

    @Override
    public void onPauseSession(Bundle notificationData) throws RemoteException {
        mSyncHandler.handleOnPauseSession(notificationData);
    }

    @Override
    public void onRejectedRecord(Bundle notificationData) throws RemoteException {
        mSyncHandler.handleOnRejectedRecord(notificationData);
    }

    @Override
    public void onSkippedRecord(Bundle notificationData) throws RemoteException {
        mSyncHandler.handleOnSkippedRecord(notificationData);
    }

}
