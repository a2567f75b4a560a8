/*
 * Uploads a file and shares its guid by SMS to two numbers with a template whose %s becomes a link
 * under the server's base URL. The test reads the last text from Robolectric's SmsManager shadow
 * and checks its recipient and prefix. It then fetches the link's body and checks that one share
 * row was kept per number.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SmsShareTest {

    @Test
    public void eachPhoneGetsAnSmsWithALinkToTheBody() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        KiiFile a = Cloud.kiiFile(client, Cloud.file(app, "a.txt", "hello-a"), "text/plain");
        assertEquals(0, (int) Host.call(() -> client.upload(a), 120));

        // Robolectric keeps the last text sent: the second phone's
        List<String> phones = Arrays.asList("+886900000001", "+886900000002");
        // %s in the template is replaced by the link, as the prefix check below shows.
        assertEquals(0, (int) Host.call(() -> client.shareViaSms(Arrays.asList(a.getGuid()), phones,
                "Have a look: %s"), 60));
        // The shadow of the default SmsManager records the parameters of the last text sent.
        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(phones.get(1), sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith("Have a look: " + server.baseUrl() + "/"));
        // substring(13) drops "Have a look: ", which is 13 characters long, and leaves only the
        // link.
        try (InputStream body = new URL(sms.getText().substring(13)).openStream()) {
            assertEquals("hello-a", new String(body.readAllBytes(), "UTF-8"));
        }
        // Each number gets its own share row, giving two.
        assertEquals(2, KiiUser.getShareToKiiUsers().size());
        app.shutdown();
        server.stop();
    }
}
