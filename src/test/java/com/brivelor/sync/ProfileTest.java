/*
 * Registers a user and stores a display name and a picture on the server, then reads both back as
 * a fresh device. It then shows that a picture put straight to the server's display-picture
 * endpoint replaces the picture uploaded from this device. Each comparison is done byte for byte
 * against the data that was sent.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void displayNameAndPictureAreStoredOnTheServerAndReadBack() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        assertEquals(0, (int) on(() -> client.register("fy@example.com", "pw", "TW", "Fy", null)));
        String fy = SyncPref.getKiiId();
        assertEquals(0, (int) on(client::connect));
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};

        // The spaces around the name are gone when it is read back at the check below, so trimming
        // happens on the way through.
        assertEquals(0, (int) on(() -> client.setDisplayName(" Fy Lin ")));
        assertEquals(0, (int) on(() -> client.setProfilePic(picture)));

        // a new device reads both back
        Identity.newDevice(server);
        // Removing the file named my_profile_pic means the picture checked below cannot be one
        // left on this device under that name.
        app.deleteFile("my_profile_pic");
        // Signing in again fills SyncPref's display name from the server.
        assertEquals(0, (int) on(() -> client.connect(fy, "pw")));
        assertEquals("Fy Lin", SyncPref.getDisplayName());
        assertEquals(0, (int) on(() -> new IdentityManager(app).updateMyProfilePicture()));
        assertArrayEquals(picture, SyncPref.getProfilePic());

        // once uploaded, this device's picture gives way to a newer one that another device puts
        assertEquals(0, (int) on(() -> client.setProfilePic(new byte[] {1, 1, 1})));
        // A raw HTTP PUT plays the part of another device uploading a newer picture.
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "/app/identity/me/display-picture")
                .openConnection();
        put.setRequestMethod("PUT");
        // Basic authentication is the Base64 of "id:password", here the registered id and its
        // password.
        put.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((fy + ":pw").getBytes("UTF-8")));
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[] {2, 2, 2});
        assertEquals(200, put.getResponseCode());
        // The refresh takes the server's newer picture over the one this device uploaded at the
        // setProfilePic call.
        assertEquals(0, (int) on(() -> new IdentityManager(app).updateMyProfilePicture()));
        assertArrayEquals(new byte[] {2, 2, 2}, SyncPref.getProfilePic());
        app.shutdown();
        server.stop();
    }
}
