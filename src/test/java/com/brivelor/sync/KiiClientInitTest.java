/*
 * Checks that the shared client sets itself up from the manifest and reports the database reset.
 * Through getInstance and initSync, the DB-cleared flag turns true and no init-complete broadcast
 * is sent. Through the KiiClient(app) constructor, exactly one ACTION_INIT_COMPLETE broadcast
 * carries the app id and the cleared flag.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KiiClientInitTest {

    /** An app's own client, made through the constructor that sets up and connects at once. */
    static class AppClient extends KiiClient {
        AppClient(HostApplication app) throws Exception {
            super(app);
        }
    }

    @Test
    public void setsUpFromTheManifestConnectsAndReportsTheClearedDatabase() throws Exception {
        final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        // Host.record collects the ACTION_INIT_COMPLETE intents sent from this point on, so both
        // phases can be checked against one list.
        List<Intent> complete = Host.record(app, KiiClient.ACTION_INIT_COMPLETE);

        final KiiClient client = Host.call(() -> KiiClient.getInstance(app), 30);
        assertEquals("filesync", SyncPref.getAppName());
        // The flag is false before initSync, so its later true value can come only from this run.
        assertFalse(SyncPref.getDbCleared());
        Host.call(() -> {
            client.initSync();
            return null;
        }, 60);
        Host.settle(100);
        assertEquals(0, (int) Host.call(client::getProgress, 30));
        // the engine started empty: DATARESET reached KiiClientInitReceiver
        assertTrue(SyncPref.getDbCleared());
        assertTrue(complete.isEmpty());

        // The app is shut down between the two phases so the constructor path starts fresh.
        app.shutdown();
        Host.call(() -> new AppClient(app), 60);
        Host.settle(100);
        // The constructor path adds exactly one broadcast to the list, which was still empty
        // before it.
        assertEquals(1, complete.size());
        assertEquals("filesync", complete.get(0).getStringExtra(KiiClient.EXTRAS_APP_ID));
        assertTrue(complete.get(0).getBooleanExtra(KiiClient.EXTRAS_DB_CLEARED, false));
        app.shutdown();
    }
}
