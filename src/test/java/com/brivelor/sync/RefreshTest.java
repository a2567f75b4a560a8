/*
 * Has another process, signed in as the same user, upload two text files (one with category
 * "work") and a photo. This device then signs in and runs a quick refresh. The quick refresh must
 * bring file headers, the folders, category data and the photo thumbnail, but no bodies. A full
 * refresh afterwards must record a sync time and the server's used space.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Test
    public void theOtherDevicesFilesArriveWithHeadersAndThumbnails() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        // The optional third word of an upload sets the file's category, as the listByCategory
        // check below shows.
        OtherDevice.run(server.baseUrl(), "login alice pw; upload a.txt hello-a; photo p.png; upload c.txt hello-c work");

        final KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        // inserted gathers every URI reported through onNewSyncInsertEvent during the refresh.
        final List<Uri> inserted = new ArrayList<Uri>();
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onNewSyncInsertEvent(Uri[] uris) {
                inserted.addAll(java.util.Arrays.asList(uris));
            }
        });
        assertEquals(0, (int) Host.call(client::refreshQuick, 120));
        // Settling lets insert events posted to the main looper arrive before they are counted.
        Host.settle(100);

        KiiFile[] all = Host.call(client::listAll, 30);
        TreeSet<String> folders = new TreeSet<String>();
        for (KiiFile folder : Host.call(() -> client.getKiiFolders(true), 30)) {
            folders.add(folder.getBucketName());
        }
        // The TreeSet sorts and de-duplicates the bucket names, giving a stable "[docs, photos]".
        assertEquals("[docs, photos]", folders.toString());
        assertEquals(2, Host.call(() -> client.listRoot(true), 30).length);
        // listAll reports four entries, while three inserted URIs are reported below.
        assertEquals(4, all.length);
        assertEquals(3, inserted.size());
        assertEquals("c.txt", Host.call(() -> client.listByCategory("work"), 30)[0].getTitle());
        // The photo and the first text file are expected among the first two entries. If entry 0
        // is not the match, entry 1 is taken without a check.
        KiiFile photo = "p.png".equals(all[0].getTitle()) ? all[0] : all[1];
        KiiFile text = "a.txt".equals(all[0].getTitle()) ? all[0] : all[1];
        assertEquals("text/plain", text.getMimeType());
        // The size is 7, the byte length of "hello-a".
        assertEquals(7, text.getSizeOnDB());
        // headers only: the body comes with a download
        assertEquals(KiiFile.STATUS_NO_BODY, text.getStatus());
        assertNull(text.getLocalPath());
        assertTrue(new File(photo.getThumbnail()).isFile());

        assertEquals(0, (int) Host.call(client::refresh, 120));
        assertTrue(client.getLastSuccessfulSyncTime() > 0);
        // Used space is the two 7-byte text bodies plus the photo's recorded size.
        assertEquals(7 + 7 + photo.getSizeOnDB(), client.getServerUsedDiskSpace());
        app.shutdown();
        server.stop();
    }
}
