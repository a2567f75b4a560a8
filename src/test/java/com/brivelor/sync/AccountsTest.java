/*
 * Checks that a registered, connected user can add and remove sign-in accounts, and that the
 * account list the client last fetched follows each change. Identity.on runs every client call on
 * the host's worker thread and returns its int status. Identity.myAccounts formats each account as
 * TYPE:address, with a trailing ? while it is unvalidated.
 */
package com.brivelor.sync;

import static com.brivelor.sync.Identity.myAccounts;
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
public class AccountsTest {

    @Test
    public void addsAndRemovesAccountsOnTheServer() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        assertEquals(0, (int) on(() -> client.register("ed@example.com", "pw", "TW", "Ed", null)));
        assertEquals(0, (int) on(client::connect));

        // a local number is stored in E.164 for the user's country, unverified
        assertEquals(0, (int) on(() -> client.addAccount("0911 222 333", "PHONE")));
        // After the add, the list holds the registration email and the phone number, and both are
        // still unvalidated.
        assertEquals(Arrays.asList("EMAIL:ed@example.com?", "PHONE:+886911222333?"), myAccounts());
        // Adding the same number again in E.164 form is refused with -6, so the local spelling and
        // the E.164 spelling count as one account.
        assertEquals(-6, (int) on(() -> client.addAccount("+886911222333", "PHONE")));

        assertEquals(0, (int) on(() -> client.removeAccount("ed@example.com", "EMAIL")));
        assertEquals(Arrays.asList("PHONE:+886911222333?"), myAccounts());
        // A second removal of the email that is already gone returns -404.
        assertEquals(-404, (int) on(() -> client.removeAccount("ed@example.com", "EMAIL")));
        app.shutdown();
        server.stop();
    }
}
