/*
 * Saves a local file to the database and shares it by its content URI; share_uploading uploads it
 * first and returns its guid. The guid is then shared with an address of a registered user and a
 * phone number of no user. The test checks the local share history, the ShareTo property the next
 * sync puts on the server record, and what a second process signed in as the recipient lists as
 * shared.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;
import com.brivelor.sync.provider.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void aSharedFileReachesTheRecipientsDeviceAndBothHistories() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        server.addUser("bob", "pw");
        server.addAccount("bob", "EMAIL", "bob@example.com");
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        KiiFile a = Cloud.kiiFile(client, Cloud.file(app, "a.txt", "hello-a"), "text/plain");
        // saveToDb returns 0 here and gives the file the row id used to build the content URI.
        assertEquals(0, a.saveToDb());
        Uri uri = Uri.withAppendedPath(DatabaseHelper.FileColumns.FILE_CONTENT_URI, Long.toString(a.getId()));

        // not synced yet: uploaded first
        List<String> guids = Host.call(() -> client.share_uploading(Arrays.asList(uri)), 120);
        // One URI gives one guid.
        assertEquals(1, guids.size());
        ArrayList<String> undelivered = new ArrayList<String>();
        assertEquals(0, (int) Host.call(() -> client.shareInternal(guids,
                Arrays.asList("bob@example.com"), Arrays.asList("+886900000001"), undelivered), 60));
        // The address resolves to a user, but the number of no user is handed back as undelivered.
        assertEquals(Arrays.asList("+886900000001"), undelivered);

        // The first share row is the recipient user, and their history starts with the shared
        // title.
        KiiUser bob = KiiUser.getShareToKiiUsers().get(0);
        assertEquals("bob", bob.getKiiId());
        assertEquals("a.txt", bob.getShareToHistory().get(0).getTitle());
        // the ShareTo header goes up with the next sync
        assertEquals(0, (int) Host.call(client::refresh, 120));
        // Element 1 of the server's ShareTo array must contain the recipient id in quotes.
        assertTrue(server.record("alice", "files", guids.get(0)).getJSONObject("props").getJSONArray("ShareTo")
                .getString(1).contains("\"bob\""));

        // The other process signs in as the recipient, refreshes and prints its shared files, and
        // the expected line names the sharer, the title and read 0.
        List<String> printed = OtherDevice.run(server.baseUrl(), "login bob pw; refresh; shared");
        assertTrue(printed.toString(), printed.contains("shared from alice: a.txt read 0"));
        app.shutdown();
        server.stop();
    }
}
