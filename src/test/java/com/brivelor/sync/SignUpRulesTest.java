/*
 * Registers a user who pokes an address of no user, and takes the invitationCode from the
 * invitation sent there. That code is then used three times: with another address it returns -5,
 * with the right address on site "nowhere" it returns -14, and with the right address on site
 * "local" it succeeds.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.field;
import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertEquals;

import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpRulesTest {

    @Test
    public void anInvitationHoldsOnlyForItsAddressOnItsSite() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        // This register makes the new user the sender of the poke below.
        assertEquals(0, (int) on(() -> client.register("kay@example.com", "pw", "TW", "Kay", null)));
        assertEquals(0, (int) on(() -> new IdentityManager(app).pokeNewUser(Arrays.asList("lu@example.com"))));
        // The code is taken from the invitationCode field of the invitation message.
        String code = field(server.lastMessageTo("lu@example.com"), "invitationCode");

        // The code used with an address it was not sent to gives -5.
        assertEquals(-5, (int) on(() -> client.register("mo@example.com", "pw", "TW", "Mo", null, code, "local")));
        assertEquals(-14, (int) on(() -> client.register("lu@example.com", "pw", "TW", "Lu", null, code, "nowhere")));
        // Only the invited address together with site "local" registers.
        assertEquals(0, (int) on(() -> client.register("lu@example.com", "pw", "TW", "Lu", null, code, "local")));
        app.shutdown();
        server.stop();
    }
}
