/*
 * Exercises how a refresh fails and how an upload conflict settles. Wrong credentials give -1, a
 * port with nothing listening gives -10, and after another device updates a.txt, this device's
 * forced updateBody leaves its own content on the server. The client is given the right
 * credentials and the real server URL again before each next step, because the settings stay on
 * the client.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Test
    public void refusedSignInAndNoServerFailTheSyncAndThisDevicesEditWinsAConflict() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        final KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        File file = Cloud.file(app, "a.txt", "first");
        final KiiFile a = Cloud.kiiFile(client, file, "text/plain");
        assertEquals(0, (int) Host.call(() -> client.upload(a), 120));

        client.setKiiUMInfo(new KiiUMInfo(app, "alice", "wrong", "KII_ID", "alice"));
        assertEquals(-1, (int) Host.call(client::refresh, 120));
        client.setKiiUMInfo(new KiiUMInfo(app, "alice", "pw", "KII_ID", "alice"));
        int closedPort;
        // Opening and at once closing a socket yields a loopback port with nothing listening, so
        // connecting there is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        client.setServerBaseUrl("http://127.0.0.1:" + closedPort);
        assertEquals(-10, (int) Host.call(client::refresh, 120));
        client.setServerBaseUrl(server.baseUrl());

        // the other device changes the file first; this device's later edit wins
        OtherDevice.run(server.baseUrl(), "login alice pw; refresh; download a.txt; update a.txt theirs");
        // Rewrites a.txt; changeFile then takes the first File object, so the test expects the
        // same name to give the same path.
        Cloud.file(app, "a.txt", "mine");
        a.changeFile(file);
        assertEquals(0, (int) Host.call(() -> client.updateBody(a, true), 120));
        // The server keeps the body Base64-encoded, so it is decoded before comparing.
        assertEquals("mine", new String(Base64.getDecoder().decode(
                server.record("alice", "files", a.getGuid()).getString("body")), "UTF-8"));
        app.shutdown();
        server.stop();
    }
}
