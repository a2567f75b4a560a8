/*
 * Checks that deletes made on another device reach this one at its next refresh, while a delete
 * made here removes the file from the local list but leaves the server record in place. titles
 * reduces a listing to a sorted string of file titles, so whole listings can be compared in one
 * assertion.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private static String titles(KiiFile[] files) {
        // A TreeSet sorts and drops duplicates, so the string does not depend on listAll's order,
        // and entries that are not files are skipped.
        TreeSet<String> titles = new TreeSet<String>();
        for (KiiFile f : files) {
            if (f.isFile()) {
                titles.add(f.getTitle());
            }
        }
        return titles.toString();
    }

    @Test
    public void serverDeletesReachTheOtherDeviceAndLocalOnesStayLocal() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        OtherDevice.run(server.baseUrl(),
                "login alice pw; upload a.txt a; upload b.txt b; upload c.txt c; upload d.txt d");
        final KiiClient client = Cloud.signedIn(app, server, "alice", "pw");
        assertEquals(0, (int) Host.call(client::refresh, 120));
        assertEquals("[a.txt, b.txt, c.txt, d.txt]", titles(Host.call(client::listAll, 30)));

        // the server learns of the deletes at the other device's next sync
        OtherDevice.run(server.baseUrl(), "login alice pw; refresh; delete a.txt; deletefiles b.txt c.txt; refresh");
        assertEquals(0, (int) Host.call(client::refresh, 120));
        assertEquals("[d.txt]", titles(Host.call(client::listAll, 30)));

        final KiiFile d = Host.call(client::listAll, 30)[0];
        // The guid is kept so the server record can be looked up after the local delete.
        String guid = d.getGuid();
        // client.delete returns 0 for the one-element array.
        assertEquals(0, (int) Host.call(() -> client.delete(new KiiFile[] { d }), 60));
        assertEquals("[]", titles(Host.call(client::listAll, 30)));
        // The record is still on the server after the local delete, so this delete stays on the
        // device.
        assertNotNull(server.record("alice", "files", guid));
        app.shutdown();
        server.stop();
    }
}

