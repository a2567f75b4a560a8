/*
 * Checks the content provider's path for a file body. An open of a file whose body is missing
 * blocks until download brings the body, and an open whose caller gives up stops waiting. Further
 * checks show that refreshHeader puts the server's title back over a local edit and that wipeOut
 * deletes downloaded bodies. Each blocking step runs on its own executor thread or through
 * Host.call, so the test's waits stay bounded.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;
import com.brivelor.sync.provider.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void theBodyArrivesOnDownloadAndTheHeaderOnRefreshHeader() throws Exception {
        final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        OtherDevice.run(server.baseUrl(), "login alice pw; upload a.txt hello-a");
        final KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        assertEquals(0, (int) Host.call(client::refresh, 120));
        final KiiFile a = Host.call(client::listAll, 30)[0];
        assertNull(a.getLocalPath());
        // The file's provider row is addressed by appending the KiiFile's numeric id to
        // FILE_CONTENT_URI.
        final Uri uri = Uri.withAppendedPath(DatabaseHelper.FileColumns.FILE_CONTENT_URI, Long.toString(a.getId()));

        // an open that its caller gives up on stops waiting
        ExecutorService dropped = Executors.newSingleThreadExecutor();
        // The open runs on its own thread because it blocks while the body is missing.
        Future<?> abandoned = dropped.submit(() -> app.getContentResolver().openFileDescriptor(uri, "r"));
        Host.settle(200);
        // cancel(true) interrupts the waiting thread. awaitTermination returning true within 5
        // seconds shows that the open ended after the interrupt instead of waiting on.
        abandoned.cancel(true);
        dropped.shutdown();
        assertTrue(dropped.awaitTermination(5, TimeUnit.SECONDS));

        // openFile waits for a body that is not here yet
        ExecutorService reader = Executors.newSingleThreadExecutor();
        // This second open is not cancelled, so it must return the body once download stores it.
        Future<String> opened = reader.submit(new Callable<String>() {
            public String call() throws Exception {
                ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
                try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                    return new String(in.readAllBytes(), "UTF-8");
                }
            }
        });
        // The settle call lets the reader reach its wait before download runs, so the test covers
        // an open that began while the body was absent.
        Host.settle(200);
        assertEquals(0, (int) Host.call(() -> client.download(a), 120));
        // The get goes through Host.call, which bounds the wait for the reader's result to 30.
        assertEquals("hello-a", Host.call(() -> opened.get(), 30));

        ContentValues local = new ContentValues();
        local.put("Title", "changed here");
        // The title is changed only in the local provider row and never on the server.
        app.getContentResolver().update(uri, local, null, null);
        assertEquals(0, (int) Host.call(() -> client.refreshHeader(a, false), 120));
        // After refreshHeader the server's title a.txt has replaced the local edit.
        assertEquals("a.txt", Host.call(client::listAll, 30)[0].getTitle());

        // wipeOut also takes the downloaded bodies
        File body = new File(Host.call(client::listAll, 30)[0].getLocalPath());
        assertTrue(body.isFile());
        assertEquals(0, (int) Host.call(client::wipeOut, 60));
        assertFalse(body.exists());
        app.shutdown();
        server.stop();
    }
}
