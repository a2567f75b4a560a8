/*
 * Checks three things in order against a local CloudServer. First, after one upload fits and one
 * fails with -74, the counts split synced files from failed ones. Second, suspend ends a refresh
 * stuck on a server that never answers and puts progress back to 0. Third, wipeOut leaves no
 * listed files and no synced count. The quota is set only after both files are prepared, so a is
 * uploaded and b is refused.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SuspendWipeTest {

    @Test
    public void suspendStopsARunningSessionCountsReportAndWipeOutClears() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        final KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        final KiiFile a = Cloud.kiiFile(client, Cloud.file(app, "a.txt", "a"), "text/plain");
        final KiiFile b = Cloud.kiiFile(client, Cloud.file(app, "b.txt", "more than the quota"), "text/plain");
        server.setQuota("alice", 10);
        assertEquals(0, (int) Host.call(() -> client.upload(a), 120));
        assertEquals(-74, (int) Host.call(() -> client.upload(b), 120));
        assertEquals(1, (int) Host.call(() -> client.getCountKiiFile(KiiFile.STATUS_SYNCED), 30));
        assertEquals(1, (int) Host.call(client::getCountErrorKiiFile, 30));

        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The backlog of 5 lets the client's connection complete without accept ever being
            // called, so the refresh blocks waiting for a reply instead of failing.
            client.setServerBaseUrl("http://127.0.0.1:" + silent.getLocalPort());
            // refresh runs on its own thread because it blocks; its Future is only read after
            // suspend.
            Future<Integer> running = Executors.newSingleThreadExecutor().submit(client::refresh);
            int progress = 0;
            // Polls up to 100 times, settling 50 between reads, until progress is non-zero, so
            // suspend is called only once the refresh is under way.
            for (int i = 0; i < 100 && progress == 0; i++) {
                Host.settle(50);
                progress = Host.call(client::getProgress, 30);
            }
            assertTrue(progress > 0);
            assertEquals(0, (int) Host.call(client::suspend, 30));
            // Waits for the blocked refresh to return after suspend; its result is not checked.
            int stopped = Host.call(() -> running.get(), 60);
            assertEquals(0, (int) Host.call(client::getProgress, 30));
        }

        assertEquals(0, (int) Host.call(client::wipeOut, 60));
        assertEquals(0, Host.call(client::listAll, 30).length);
        assertEquals(0, (int) Host.call(() -> client.getCountKiiFile(KiiFile.STATUS_SYNCED), 30));
        app.shutdown();
        server.stop();
    }
}
