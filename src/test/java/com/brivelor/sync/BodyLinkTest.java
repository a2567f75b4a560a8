/*
 * Checks that a file uploaded by another device and listed here without its body can still be read
 * through its link. It is read first with the app key, which the sign-in supplied, and then, with
 * the key cleared, through its remote path in both of the query forms the client can switch
 * between. Each route must yield the same bytes, "hello-a".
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

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class BodyLinkTest {

    @Test
    public void aSyncedFilesBodyComesFromItsLinkInEachQueryForm() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        // OtherDevice runs a semicolon-separated script against the server, so alice's a.txt is
        // already there before this device signs in.
        OtherDevice.run(server.baseUrl(), "login alice pw; upload a.txt hello-a");
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        assertEquals(0, (int) Host.call(client::refresh, 120));
        KiiFile a = Host.call(client::listAll, 30)[0];
        // refresh brings only the header, so the status shows that no body has been fetched yet.
        assertEquals(KiiFile.STATUS_NO_BODY, a.getStatus());

        // with the app's key (the sign-in gave it)
        URL url = a.getAvailableURL();
        // With an app key, the URL carries its whole query in a single data= parameter.
        assertTrue(url.getQuery().startsWith("data="));
        try (InputStream in = url.openStream()) {
            assertEquals("hello-a", new String(in.readAllBytes(), "UTF-8"));
        }
        File dest = new File(app.getFilesDir(), "a-copy.txt");
        Host.call(() -> {
            DownloadHelper.downloadKiiFile(dest, a, false);
            return null;
        }, 60);
        assertEquals("hello-a", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));

        // without one: plain and obfuscated query
        SyncPref.setAppKey(null);
        // With the key cleared, the remote path points to the same address as the URL; only the
        // part after ? differs.
        assertEquals(url.toString().replaceAll("\\?.*", ""), a.getRemotePath().replaceAll("\\?.*", ""));
        for (boolean obfuscate : new boolean[] {false, true}) {
            client.setUrlQueryStringObfuscate(obfuscate);
            // The switch decides whether the remote path carries a data= parameter, on for true
            // and off for false.
            assertEquals(obfuscate, a.getRemotePath().contains("?data="));
            Host.call(() -> {
                DownloadHelper.downloadKiiFile(dest, a, true);
                return null;
            }, 60);
            assertEquals("hello-a", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
            // Deleting dest forces each pass to prove its own download instead of reading the copy
            // left by the previous pass.
            dest.delete();
        }
        app.shutdown();
        server.stop();
    }
}
