/*
 * Binds PFSyncService as a client would and checks its start-up broadcasts, the cleared-database
 * flag and its idle status. It also checks that binding is refused for a device id longer than 36
 * characters.
 */
package com.teltaria.android.pfscsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivelor.sync.SyncPref;
import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PFSyncServiceTest {

    private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        app.shutdown();
    }

    @Test
    public void initialisesAndHandsOutWorkingBinders() throws Exception {
        SyncPref.init(app);
        SyncPref.setAppName(Binding.APP_ID);
        // Listening starts before binding, so the broadcasts sent while the service initialises
        // are caught.
        List<Intent> events = Host.record(app, "com.teltaria.android.pfscsdk.INITIALIZED",
                "com.teltaria.android.pfscsdk.DATARESET");

        ISessionManager sessions = ISessionManager.Stub.asInterface(
                Binding.bind(app, ISessionManager.class, "0123456789-0123456789-0123456789-abc"));
        IChangeLogger changeLogger = Binding.changeLogger(app);
        // Gives the broadcasts time to be delivered before they are counted.
        Host.settle(100);

        assertNotNull(sessions);
        assertNotNull(changeLogger);
        assertEquals(2, events.size());
        // The first event must carry isReset and the second initResult 0, so the test fixes their
        // order.
        assertEquals(0, events.get(1).getIntExtra("initResult", -1));
        assertTrue(events.get(0).getBooleanExtra("isReset", false));
        assertTrue(SyncPref.getDbCleared());
        // No session runs yet, and the empty store is in step.
        assertEquals(-102, sessions.getSyncSessionStatus(Uri.parse(Binding.FILES)));
        assertEquals(0, changeLogger.getDatastoreStatus(Uri.parse(Binding.FILES), new Bundle(), new Bundle()));
    }

    @Test
    public void refusesADeviceIdOverThirtySixCharacters() {
        assertThrows(IllegalArgumentException.class,
                () -> Binding.bind(app, ISessionManager.class, "0123456789-0123456789-0123456789-abcd"));
    }
}
