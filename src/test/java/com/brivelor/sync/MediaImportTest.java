/*
 * Checks the media import. Importing recent images turns camera pictures into files waiting to
 * sync. After a picture is deleted, scanDeleted removes its file from the list. refresh uploads
 * the remaining picture with its exact bytes, and a camera video imports with its MIME type and a
 * Video type. photo writes a small PNG under the Camera directory and inserts its MediaStore row.
 * files keeps only the entries of listAll that are files.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MediaImportTest {

    /**
     * Counts callback messages whose what is 2. It is written by a handler on the main looper and
     * read after Host.settle.
     */
    private int imports;

    /** A picture the camera took, as the media scanner records it. */
    private static Uri photo(HostApplication app, String name) throws Exception {
        // The parent directory is named Camera, and the imported files report that same name as
        // their bucket.
        File file = new File(app.getExternalFilesDir("Camera"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 32 by 24 PNG is enough to give the scanner a decodable image.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(Images.Media.DATA, file.getAbsolutePath());
        row.put(Images.Media.MIME_TYPE, "image/png");
        return app.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static List<KiiFile> files(KiiClient client) throws Exception {
        List<KiiFile> files = new ArrayList<KiiFile>();
        for (KiiFile f : Host.call(client::listAll, 30)) {
            if (f.isFile()) {
                files.add(f);
            }
        }
        return files;
    }

    @Test
    public void newPicturesBecomeFilesToUploadAndDeletedOnesGo() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        KiiClient.registerCallbackHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message whose what is 2 adds 1, and every other message adds 0.
                imports += msg.what == 2 ? 1 : 0;
            }
        });
        photo(app, "one.png");
        Uri two = photo(app, "two.png");

        Host.call(() -> {
            MediaUtils.importRecent(MediaUtils.TYPE_IMAGES);
            return null;
        }, 60);
        Host.settle(50);
        // A single message whose what is 2 arrives for the import pass that brought in both
        // pictures.
        assertEquals(1, imports);
        List<KiiFile> imported = files(client);
        assertEquals(2, imported.size());
        for (KiiFile f : imported) {
            assertEquals(KiiFile.STATUS_PREPARE_TO_SYNC, f.getStatus());
            assertEquals("Camera", f.getBucketName());
        }

        // the user deleted one picture
        new File(imported.get("two".equals(imported.get(0).getTitle()) ? 0 : 1).getLocalPath()).delete();
        // Both the file and its MediaStore row are removed before scanDeleted looks for deleted
        // media.
        app.getContentResolver().delete(two, null, null);
        MediaUtils.scanDeleted(MediaUtils.TYPE_IMAGES);
        // scanDeleted finishes in the background, so the loop polls up to 1000 times with
        // Host.idle(10) until only one file is left.
        for (int i = 0; i < 1000 && files(client).size() > 1; i++) {
            Host.idle(10);
        }
        List<KiiFile> left = files(client);
        assertEquals(1, left.size());
        assertEquals("one", left.get(0).getTitle());

        assertEquals(0, (int) Host.call(client::refresh, 120));
        KiiFile one = files(client).get(0);
        assertEquals(KiiFile.STATUS_SYNCED, one.getStatus());
        // The server stores the body Base64-encoded under "body", and the decoded bytes must equal
        // the local file's bytes.
        assertArrayEquals(Files.readAllBytes(new File(one.getLocalPath()).toPath()), Base64.getDecoder()
                .decode(server.record("alice", "files", one.getGuid()).getString("body")));

        // a video the camera took is typed as one
        File clip = new File(app.getExternalFilesDir("Camera"), "clip.mp4");
        // Four bytes are enough, because only the type fields are checked and the content is never
        // decoded.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
        ContentValues row = new ContentValues();
        row.put(Video.Media.DATA, clip.getAbsolutePath());
        row.put(Video.Media.MIME_TYPE, "video/mp4");
        app.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, row);
        Host.call(() -> {
            MediaUtils.importRecent(MediaUtils.TYPE_VIDEO);
            return null;
        }, 60);
        Host.settle(50);
        List<KiiFile> both = files(client);
        // listAll's order is not fixed, so the video is picked by its title, clip.
        KiiFile video = both.get("clip".equals(both.get(0).getTitle()) ? 0 : 1);
        assertEquals("video/mp4 Video", video.getMimeType() + " " + video.getType());
        app.shutdown();
        server.stop();
    }
}
