package com.brivelor.sync.example;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import mediastore.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host's application. Under Robolectric it also does the part of Android's activity
 * manager that Robolectric leaves out for this app: it installs the manifest's content providers
 * on the main thread before the app runs, with the stand-in for the device's media provider
 * (stubs/mediastore) and the host's own notes provider, and for the app's own services it
 * creates a service through the framework's lifecycle when it is first bound or started, hands
 * the binder that onBind returns to the caller's ServiceConnection on the main thread, passes
 * start commands on, and destroys the services when the host shuts down.
 */
public class HostApplication extends Application {

    private final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    private final Map<ServiceConnection, ComponentName> connections =
            new LinkedHashMap<ServiceConnection, ComponentName>();
    private int startId;
    private boolean creating;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.setupContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the device's media provider, which is no part of the app's manifest
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(NotesProvider.class, NotesProvider.AUTHORITY);
    }

    private boolean isOwn(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getPackageName().equals(getPackageName());
    }

    /**
     * The running service for the component, created on first use; null while one is being
     * created, because creating runs the main looper's pending work.
     */
    @SuppressWarnings("unchecked")
    private Service service(ComponentName component, Intent intent) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            if (creating) {
                return null;
            }
            creating = true;
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            } finally {
                creating = false;
            }
            services.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    private void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Retries once the main looper's clock has moved on, outside the current creation. */
    private void later(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, 1);
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
        if (!isOwn(intent)) {
            return super.bindService(intent, conn, flags);
        }
        final Intent bound = new Intent(intent);
        final ComponentName component = intent.getComponent();
        synchronized (this) {
            connections.put(conn, component);
        }
        onMain(new Runnable() {
            public void run() {
                Service service = service(component, bound);
                if (service == null) {
                    later(this);
                    return;
                }
                IBinder binder = service.onBind(bound);
                if (binder != null) {
                    conn.onServiceConnected(component, binder);
                }
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        synchronized (this) {
            if (connections.remove(conn) != null) {
                return;
            }
        }
        super.unbindService(conn);
    }

    @Override
    public ComponentName startService(final Intent intent) {
        if (!isOwn(intent)) {
            return super.startService(intent);
        }
        final Intent started = new Intent(intent);
        onMain(new Runnable() {
            public void run() {
                Service service = service(started.getComponent(), started);
                if (service == null) {
                    later(this);
                    return;
                }
                int id;
                synchronized (HostApplication.this) {
                    id = ++startId;
                }
                service.onStartCommand(started, 0, id);
            }
        });
        return intent.getComponent();
    }

    /** Destroys the services that were created, as Android does when the app's process ends. */
    public void shutdown() {
        List<ServiceController<? extends Service>> running;
        synchronized (this) {
            running = new ArrayList<ServiceController<? extends Service>>(services.values());
            services.clear();
            connections.clear();
        }
        for (ServiceController<? extends Service> controller : running) {
            controller.destroy();
        }
    }
}
