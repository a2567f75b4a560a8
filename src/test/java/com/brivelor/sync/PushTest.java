/*
 * Collects two kinds of events in one synchronized list: messages from the callback handler on the
 * main looper, and sync completion from an event listener. With auto update on, another process
 * uploads a file and pokes as a second user, and the test waits for each event to arrive. Two
 * phone verifications follow; the second happens after auto update is turned off. The server still
 * addresses the user for that one, but no event for it reaches the app.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Events are added from the handler and the listener and read by await, so all access goes
     * through the synchronized wrapper's lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** Keeps the main looper going until the event has come, or for at most a minute. */
    private boolean await(String event) {
        // The loop ends as soon as the event is present. The final contains check also counts an
        // event that arrives during the last idle.
        for (int i = 0; i < 6000 && !events.contains(event); i++) {
            Host.idle(10);
        }
        return events.contains(event);
    }

    /** Adds a phone number to Alice's accounts and verifies it with the code sent to it. */
    private static void verify(HostApplication app, CloudServer server, String phone) throws Exception {
        // The account is added through the singleton client, and the code is read from the last
        // message the server sent to that number.
        assertEquals(0, (int) Host.call(() -> KiiClient.getInstance().addAccount(phone, "PHONE"), 60));
        String code = Identity.field(server.lastMessageTo(phone), "code");
        assertEquals(0, (int) Host.call(() -> new IdentityManager(app).verifyPhoneNumber(phone, code, "alice"), 60));
    }

    @Test
    public void anotherDevicesSyncRefreshesThisOneAndPokesReachTheApp() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        server.addUser("bob", "pw");
        // Each handler message is recorded as its what value and its obj joined by a space, and
        // the later awaits match that text.
        KiiClient.registerCallbackHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what + " " + msg.obj);
            }
        });
        KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onSyncComplete(SyncMsg msg) {
                events.add("synced");
            }
        });
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON);
        Host.settle(100);

        // no refresh called here: the push of the other device's sync brings its file
        Host.call(() -> OtherDevice.run(server.baseUrl(), "login alice pw; upload b.txt hello-b"), 300);
        // The other device's upload must produce a sync completion without any refresh from this
        // test.
        assertTrue(await("synced"));
        assertEquals("b.txt", Host.call(client::listAll, 30)[0].getTitle());

        Host.call(() -> OtherDevice.run(server.baseUrl(), "login bob pw; poke alice"), 300);
        // The poke arrives as a handler message whose obj is the poking user's id.
        assertTrue(await("4097 bob"));

        verify(app, server, "+886912000111");
        // A verified phone arrives as a handler message whose obj is the number itself.
        assertTrue(await("4100 +886912000111"));

        // turned off, the stream ends: a verified account is told no more
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_OFF);
        Host.settle(100);
        verify(app, server, "+886912000222");
        Host.settle(3000);
        // The server still sent the verification notice to the user, so only delivery to the app
        // stopped.
        assertEquals("ACCOUNT_VERIFIED PHONE:+886912000222", server.lastMessageTo("alice"));
        // The whole event list is the failure message, to show what did arrive.
        assertTrue(events.toString(), !events.contains("4100 +886912000222"));
        app.shutdown();
        server.stop();
    }
}
