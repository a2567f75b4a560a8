/*
 * Registers a user with an address, a lower-case country code and a local mobile number, and
 * checks that a second sign-up with the same address is refused. It then invites an address
 * through a poke and registers it with the code and site from the invitation. Signing in on a
 * fresh device returns the invited user's id, and a refresh after initSync shows the sync endpoint
 * knows that user.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.field;
import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void signsUpWithMobileAndByInvitationThenSyncsAndRefusesATakenAddress() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);

        // The country is passed as "tw" and later read back as "TW". The local number is stored as
        // an international phone account.
        assertEquals(0, (int) on(() -> client.register("ann@example.com", "pw-ann", "tw", "Ann", "0912 345 678")));
        String ann = SyncPref.getKiiId();
        assertEquals("ann@example.com", SyncPref.getUsername());
        // A second sign-up with an address already taken returns -6.
        assertEquals(-6, (int) on(() -> client.register("ann@example.com", "other", "TW", null, null)));
        // what was signed up is what the server signs in
        assertEquals(0, (int) on(client::connect));
        assertEquals("TW", SyncPref.getCountry());
        // Both accounts are listed, each followed by "?", in the order email then phone.
        assertEquals(Arrays.asList("EMAIL:ann@example.com?", "PHONE:+886912345678?"), Identity.myAccounts());

        // an invitation (Ann pokes an address of no user) signs Bo up on its site, his address verified
        IdentityManager identity = new IdentityManager(app);
        // Poking an address that belongs to no user makes the server send it an invitation with
        // invitationCode and siteId fields.
        assertEquals(0, (int) on(() -> identity.pokeNewUser(Arrays.asList("bo@example.com"))));
        String invitation = server.lastMessageTo("bo@example.com");
        // The seven-argument register passes the invitation code and site id taken from that
        // message.
        assertEquals(0, (int) on(() -> client.register("bo@example.com", "pw-bo", "TW", "Bo", null,
                field(invitation, "invitationCode"), field(invitation, "siteId"))));
        String bo = SyncPref.getKiiId();
        assertNotEquals(ann, bo);
        Identity.newDevice(server);
        // The address works as the sign-in name, and the id stored after connecting is the invited
        // user's.
        assertEquals(0, (int) on(() -> client.connect("bo@example.com", "pw-bo")));
        assertEquals(bo, SyncPref.getKiiId());

        // the sync endpoint knows the new user
        on(() -> {
            // initSync runs before refresh so the sync path is set up for this newly signed-in
            // user.
            client.initSync();
            return null;
        });
        assertEquals(0, (int) on(client::refresh));
        app.shutdown();
        server.stop();
    }
}
