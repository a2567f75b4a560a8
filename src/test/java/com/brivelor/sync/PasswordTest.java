/*
 * Registers a user, signs in, changes the password, and checks that connecting now refuses the old
 * password and accepts the new one. It then checks that a password reminder for the address sends
 * the current password, and that a reminder for an unknown address returns -404.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertEquals;

import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void changedPasswordSignsInInsteadOfTheOldAndIsReminded() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        assertEquals(0, (int) on(() -> client.register("di@example.com", "old-pw", "TW", "Di", null)));
        // register leaves the new user's id in SyncPref, which is the id used to connect by id
        // below.
        String di = SyncPref.getKiiId();
        assertEquals(0, (int) on(client::connect));

        assertEquals(0, (int) on(() -> client.changePassword("old-pw", "new-pw")));
        // After the change, the old password gives -1 rather than 0.
        assertEquals(-1, (int) on(() -> client.connect(di, "old-pw")));
        assertEquals(0, (int) on(() -> client.connect(di, "new-pw")));

        assertEquals(0, (int) on(() -> client.remindPassword("di@example.com")));
        // The reminder carries the changed password, which shows the server kept the new one.
        assertEquals("password=new-pw", server.lastMessageTo("di@example.com"));
        assertEquals(-404, (int) on(() -> client.remindPassword("nobody@example.com")));
        app.shutdown();
        server.stop();
    }
}
