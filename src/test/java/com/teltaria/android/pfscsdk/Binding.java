/*
 * Builds the explicit intent that binds PFSyncService and turns the returned IBinder into a typed
 * interface. The action is the requested interface's class name, so one service can hand out a
 * different binder per interface. The device id and the fixed app id go along as extras.
 */
package com.teltaria.android.pfscsdk;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

/** Binds PFSyncService the way SyncManager does, through the host's framework path. */
final class Binding {

    static final String APP_ID = "filesync";
    static final String FILES = "content://com.brivelor.sync.generic.filesync/files";

    private Binding() {
    }

    static Intent intent(Context context, Class<?> type, String deviceId) {
        Intent intent = new Intent();
        intent.setClassName(context, PFSyncService.class.getName());
        intent.setAction(type.getName());
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("appId", APP_ID);
        return intent;
    }

    static IBinder bind(HostApplication app, Class<?> type, String deviceId) {
        return Host.bind(app, intent(app, type, deviceId));
    }

    static IChangeLogger changeLogger(HostApplication app) {
        // Always binds with device id device-1.
        return IChangeLogger.Stub.asInterface(bind(app, IChangeLogger.class, "device-1"));
    }
}
