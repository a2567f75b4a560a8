/*
 * Checks that a one-time activation code taken on the signed-up device signs a fresh device in as
 * the same user, and that the code works only once.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void oneTimeActivationCodeSignsInAnotherDeviceOnce() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        IdentityManager identity = new IdentityManager(app);
        assertEquals(0, (int) on(() -> client.register("jo@example.com", "pw", "TW", "Jo", null)));
        String jo = SyncPref.getKiiId();
        String code = on(identity::getOneTimeActivationCode);
        // The code ends with "&kiiId=" followed by the user's id, so its last field names the user
        // it activates.
        assertTrue(code, code.endsWith("&kiiId=" + jo));

        // newDevice clears the stored user, so the verifyAccount call that follows has to sign in
        // from the code alone.
        Identity.newDevice(server);
        assertEquals(0, (int) on(() -> identity.verifyAccount(code)));
        // After verification the same kii id is stored and the device counts as logged in.
        assertEquals(jo, SyncPref.getKiiId());
        assertTrue(SyncPref.isLoggedIn());
        // Reusing the spent code fails with -404.
        assertEquals(-404, (int) on(() -> identity.verifyAccount(code)));
        app.shutdown();
        server.stop();
    }
}
