/*
 * Turns auto update on for a signed-in user and counts onSyncStart calls through a listener
 * registered under id 1. An upload then runs on a worker thread. The count must be 1 right after
 * the upload, and still 1 after the main looper has settled, so the server's notice about this
 * device's own upload does not start a second sync.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Test
    public void aDevicesOwnSyncDoesNotComeBackAsARefresh() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        // An AtomicInteger is used so the listener's increments are seen by the test thread
        // whichever thread they come from.
        AtomicInteger syncs = new AtomicInteger();
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onSyncStart(String mode) {
                syncs.incrementAndGet();
            }
        });
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON);
        Host.settle(100);

        KiiFile a = Cloud.kiiFile(client, Cloud.file(app, "a.txt", "hello-a"), "text/plain");
        // the server tells the user's devices, this one too, with this device's id: once the
        // upload is done (the main looper waits till then) that message must not start a refresh
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // get waits at most 60 seconds for the upload's return code, which must be 0; a longer
        // wait throws TimeoutException.
        assertEquals(0, (int) worker.submit(() -> client.upload(a)).get(60, TimeUnit.SECONDS));
        // The one sync start counted here belongs to the upload itself.
        assertEquals(1, syncs.get());
        Host.settle(3000);
        // An unchanged count after settling shows the pushed notice for this upload started no
        // refresh.
        assertEquals(1, syncs.get());
        app.shutdown();
        server.stop();
    }
}
