package com.teltaria.android.pfscsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import java.util.concurrent.atomic.AtomicReference;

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
        return bind(app, intent(app, type, deviceId));
    }

    static IBinder bind(HostApplication app, Intent intent) {
        final AtomicReference<IBinder> binder = new AtomicReference<IBinder>();
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        for (int i = 0; i < 1000 && binder.get() == null; i++) {
            Host.idle(10);
        }
        return binder.get();
    }

    static IChangeLogger changeLogger(HostApplication app) {
        return IChangeLogger.Stub.asInterface(bind(app, IChangeLogger.class, "device-1"));
    }
}
