package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

/** Beside PushTest, which signs in before the push service starts: here the user signs in in the app. */
@RunWith(RobolectricTestRunner.class)
public class PushSignInTest {

    private volatile boolean synced;

    @Test
    public void aUserWhoSignsInAfterTheAppStartedHearsOfAnotherDevicesSync() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("kim", "kpw");
        // the push service starts with the app, before anyone has signed in
        KiiClient client = Identity.client(app, server);
        Host.call(() -> {
            client.setServerBaseUrl(server.baseUrl());
            client.initSync();
            return null;
        }, 60);
        assertEquals(0, (int) Host.call(() -> client.connect("kim", "kpw"), 60));
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onSyncComplete(SyncMsg msg) {
                synced = true;
            }
        });
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON);
        Host.settle(100);

        // no refresh called here: the push of the other device's sync brings its file
        Host.call(() -> OtherDevice.run(server.baseUrl(), "login kim kpw; upload four.txt fourth-body"), 300);
        for (int i = 0; i < 6000 && !synced; i++) {
            Host.idle(10);
        }
        assertTrue(synced);
        assertEquals("four.txt", Host.call(client::listAll, 30)[0].getTitle());
        app.shutdown();
        server.stop();
    }
}
