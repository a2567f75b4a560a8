/*
 * Uploads a file as one user and checks how shareInternal answers bad input. An empty recipient
 * list returns -54, and an unknown guid returns -404. A good share sends the file to a registered
 * phone number and sends a mail link to an address of no user. The test then fetches the mailed
 * link and a public link, and checks a body download with a wrong stored password is refused with
 * 401.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    /**
     * Reads the whole response at the URL and decodes it as UTF-8.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void sharesAndLinksGoOnlyToTheUsersFilesAndReachEveryKindOfAddress() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        server.addUser("bob", "pw");
        // Giving the second user a phone account is what lets the phone share below resolve to a
        // user.
        server.addAccount("bob", "PHONE", "+886911000222");
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        KiiFile a = Cloud.kiiFile(client, Cloud.file(app, "a.txt", "hello-a"), "text/plain");
        // The upload gives the file a guid that the server knows, which the shares below refer to.
        assertEquals(0, (int) Host.call(() -> client.upload(a), 120));
        List<String> guids = Arrays.asList(a.getGuid());
        // undelivered collects recipients the share could not reach; the same list is reused by
        // every call.
        ArrayList<String> undelivered = new ArrayList<String>();

        // no one to share with: the server is not asked
        assertEquals(-54, (int) Host.call(() -> client.shareInternal(guids, Collections.<String>emptyList(),
                null, undelivered), 60));
        // not a file of hers
        assertEquals(-404, (int) Host.call(() -> client.shareInternal(Arrays.asList("no-such-guid"),
                null, Arrays.asList("+886911000222"), undelivered), 60));

        // a user's phone number gets the file; an address of no user gets a mail with a link
        assertEquals(0, (int) Host.call(() -> client.shareInternal(guids, Arrays.asList("carol@example.com"),
                Arrays.asList("+886911000222"), undelivered), 60));
        // The list stays empty, so both the phone number and the address were reached.
        assertEquals(Collections.emptyList(), undelivered);
        List<String> sharedTo = new ArrayList<String>();
        // Recipients that are users are listed by id; others are listed by address and marked here
        // with "?".
        for (KiiUser user : KiiUser.getShareToKiiUsers()) {
            sharedTo.add(user.getKiiId() + (user.isKiiUser() ? "" : "?"));
        }
        assertEquals(Arrays.asList("carol@example.com?", "bob"), sharedTo);
        // the newest share row names the person last shared with
        assertEquals("bob", KiiUser.getShareToKiiUsers().get(0).getMostRecentUser().getKiiId());
        String mail = server.lastMessageTo("carol@example.com");
        // The link is everything from the first "http" in the mail, and it serves the uploaded
        // text.
        assertEquals("hello-a", fetch(mail.substring(mail.indexOf("http"))));
        // a public web link
        assertEquals("hello-a", fetch(Host.call(() -> new ShareManager(app).generatePublicUrl(guids), 60)));

        // the body link holds the user's sign-in
        SyncPref.setPassword("wrong");
        // The download must fail with an IOException whose message starts "Code: 401".
        try {
            Host.call(() -> {
                DownloadHelper.downloadKiiFile(new File(app.getFilesDir(), "a-copy.txt"), a, false);
                return null;
            }, 60);
            // AssertionError is not an IOException, so it passes through the catch and fails the
            // test.
            throw new AssertionError("downloaded with a wrong password");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Code: 401"));
        }
        app.shutdown();
        server.stop();
    }
}
