package com.brivelor.sync.example;

import android.content.Intent;

import com.brivelor.sync.KiiClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The example host app: started by the README's run command, it brings the app up under
 * Robolectric and does what an app does with the library, printing what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    static final String INITIALIZED = "com.teltaria.android.pfscsdk.INITIALIZED";
    static final String DATARESET = "com.teltaria.android.pfscsdk.DATARESET";

    /** The app's own client: its constructor sets up and connects at once. */
    static class AppClient extends KiiClient {
        AppClient(HostApplication app) throws Exception {
            super(app);
        }
    }

    static void print(String line) {
        System.out.println("host: " + line);
    }

    @Test
    public void run() throws Exception {
        final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        List<Intent> events = Host.record(app, INITIALIZED, DATARESET, KiiClient.ACTION_INIT_COMPLETE);

        final KiiClient client = Host.call(() -> KiiClient.getInstance(app), 30);
        print("KiiClient set up for app id " + app.getSharedPreferences(
                "com.brivelor.sync.preferences", 0).getString("appname", null));
        Host.call(() -> {
            client.initSync();
            return null;
        }, 60);
        Host.settle(200);
        print("sync service connected; session status " + Host.call(client::getProgress, 30));

        // The app's process ends and starts again: the services go, the data stays.
        app.shutdown();
        print("restart");
        Host.call(() -> new AppClient(app), 60);
        Host.settle(200);
        for (Intent event : events) {
            print("broadcast " + event.getAction() + " " + event.getExtras());
        }
        app.shutdown();
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
