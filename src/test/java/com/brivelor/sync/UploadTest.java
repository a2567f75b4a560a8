/*
 * Checks each upload path of KiiClient against a local server by reading the stored record back.
 * It covers an immediate upload, a save that waits for the next sync, the single-file put mode,
 * and later title-only, body-only and batch updates. The helpers read the server field, so they
 * work only after the test has started the server.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Base64;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private CloudServer server;

    private JSONObject onServer(KiiFile f) throws Exception {
        return server.record("alice", "files", f.getGuid());
    }

    private String title(KiiFile f) throws Exception {
        // Title is stored as a JSON array whose element at index 1 holds the text.
        return onServer(f).getJSONObject("props").getJSONArray("Title").getString(1);
    }

    private String body(KiiFile f) throws Exception {
        // Bodies are kept Base64-encoded on the server.
        return new String(Base64.getDecoder().decode(onServer(f).getString("body")), "UTF-8");
    }

    @Test
    public void filesReachTheServerWithHeaderAndBody() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        server = CloudServer.start(0);
        server.addUser("alice", "pw");
        final KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        File fileA = Cloud.file(app, "a.txt", "one");
        final KiiFile a = Cloud.kiiFile(client, fileA, "text/plain");
        final KiiFile b = Cloud.kiiFile(client, Cloud.file(app, "b.txt", "bee"), "text/plain");
        final KiiFile c = Cloud.kiiFile(client, Cloud.file(app, "c.txt", "sea"), "text/plain");
        final KiiFile d = Cloud.kiiFile(client, Cloud.file(app, "d.txt", "dee"), "text/plain");

        assertEquals(0, (int) Host.call(() -> client.upload(a), 120));
        assertEquals(KiiFile.STATUS_SYNCED, a.getStatus());
        assertEquals("a.txt", title(a));
        assertEquals("one", body(a));

        // saved first, sent with the next sync
        assertEquals(0, (int) Host.call(() -> client.upload(b, false), 60));
        assertEquals(KiiFile.STATUS_PREPARE_TO_SYNC, b.getStatus());
        // Uploading only c also sends the waiting b, as the next line checks.
        assertEquals(0, (int) Host.call(() -> client.upload(new KiiFile[] { c }), 120));
        assertEquals("bee", body(b));
        assertEquals("sea", body(c));

        // the put mode sends just this file
        assertEquals(0, (int) Host.call(() -> client.uploadFileExpress(d), 120));
        assertEquals(KiiFile.STATUS_SYNCED, d.getStatus());
        assertEquals("dee", body(d));

        a.setTitle("renamed.txt");
        // Only the title changed, and update alone must rename the server record.
        assertEquals(0, (int) Host.call(() -> client.update(a), 120));
        assertEquals("renamed.txt", title(a));
        Cloud.file(app, "a.txt", "two!");
        a.changeFile(fileA);
        // With true, the rewritten content of the same file must replace the body on the server.
        assertEquals(0, (int) Host.call(() -> client.updateBody(a, true), 120));
        assertEquals("two!", body(a));

        b.setTitle("bb.txt");
        c.setTitle("cc.txt");
        // One call sends both retitled files.
        assertEquals(0, (int) Host.call(() -> client.updateKiiFiles(new KiiFile[] { b, c }), 120));
        assertEquals("bb.txt", title(b));
        assertEquals("cc.txt", title(c));
        app.shutdown();
        server.stop();
    }
}
