/*
 * Registers three users, two by local phone number and one by address, and verifies only the first
 * user's number. It then checks four things in turn: which numbers count as users; how users and
 * non-users found by number are stored and merged locally; how a stored non-user row is replaced
 * once the second number is verified; and that a poke reaches that user. Each register call moves
 * SyncPref to the newest user, so every later call acts as the third user.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.field;
import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Test
    public void findsUsersByVerifiedAddressesStoresMergesAndPokesThem() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        IdentityManager identity = new IdentityManager(app);
        // Numbers are kept in international form, while register below is given the local spaced
        // form. The code message is then looked up under the international form.
        String gusPhone = "+886922000111";
        String halPhone = "+886933000222";
        assertEquals(0, (int) on(() -> client.register(null, "pw", "TW", "Gus", "0922 000 111")));
        String gus = SyncPref.getKiiId();
        // The verification code is taken from the code field of the last message sent to that
        // number.
        String gusCode = field(server.lastMessageTo(gusPhone), "code");
        assertEquals(0, (int) on(() -> identity.verifyPhoneNumber(gusPhone, gusCode, gus)));
        assertEquals(0, (int) on(() -> client.register(null, "pw", "TW", "Hal", "0933 000 222")));
        String hal = SyncPref.getKiiId();
        assertEquals(0, (int) on(() -> client.register("ivy@example.com", "pw", "TW", "Ivy", null)));
        String ivy = SyncPref.getKiiId();
        // This connect signs in as the last registered user, who is the sender of the poke at the
        // end.
        assertEquals(0, (int) on(client::connect));

        // only Gus's number is verified
        assertEquals(Arrays.asList("0922000111"), on(() -> KiiClient.checkIsKiiUser(
                Arrays.asList("0922000111", "0933000222", "0944000333"), "TW")));
        // One KiiUser comes back per number, in input order: the verified number as a user and the
        // unverified one as a non-user.
        List<KiiUser> found = on(() -> client.fetchKiiUsers(Arrays.asList(gusPhone, halPhone), true));
        assertTrue(found.get(0).isKiiUser());
        assertEquals(gus + " Gus", found.get(0).getKiiId() + " " + found.get(0).getDisplayName());
        assertFalse(found.get(1).isKiiUser());
        // Both results are now stored: the user row under its id, and the non-user row under its
        // phone number as id.
        List<KiiUser> people = KiiUser.getSharedKiiUsers(null);
        assertEquals(Arrays.asList(gus, halPhone), Arrays.asList(people.get(0).getKiiId(), people.get(1).getKiiId()));
        // The stored user row keeps the number it was found by as its first account.
        assertEquals(gusPhone, KiiUser.getKiiUser(found.get(0).getId()).getAccounts().get(0).getAddress());
        // Only the number that resolved to a user is in the share history.
        assertTrue(KiiUser.isInShareHistory(gusPhone));
        assertFalse(KiiUser.isInShareHistory(halPhone));

        // once Hal's number is verified, updating him replaces his stored non-user row
        String halCode = field(server.lastMessageTo(halPhone), "code");
        assertEquals(0, (int) on(() -> identity.verifyPhoneNumber(halPhone, halCode, hal)));
        // Updating the now-verified number returns a row with the second user's id.
        assertEquals(hal, on(() -> KiiUser.updateUser(halPhone, true)).getKiiId());
        people = KiiUser.getSharedKiiUsers(null);
        // The count stays at two, so the update replaced the non-user row instead of adding a new
        // one.
        assertEquals(2, people.size());
        assertTrue(people.get(0).isKiiUser() && people.get(1).isKiiUser());

        assertEquals(0, (int) on(() -> identity.pokeNewUser(Arrays.asList(halPhone))));
        // The poke reaches the poked user's id as "POKE " followed by the sender's id.
        assertEquals("POKE " + ivy, server.lastMessageTo(hal));
        app.shutdown();
        server.stop();
    }
}
