/*
 * Runs two OtherDevice scripts against one server. The first registers a user, connects, uploads a
 * file and lists it. The second connects with the kii id the first one printed, refreshes and
 * lists. Each output entry from index 1 on echoes one command with its result, and index 0 is not
 * checked.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import server.CloudServer;

/** The scenario of the README's run command (example/run.sh): two devices of a new user. */
public class ExampleRunTest {

    @Test
    public void aUserRegistersUploadsAndSeesTheFileOnASecondDevice() throws Exception {
        CloudServer server = CloudServer.start(0);
        List<String> a = OtherDevice.run(server.baseUrl(),
                "register ann@example.com secret; connect ann@example.com secret; upload hello.txt hello-world; list");
        // The register line ends with the new kii id, which starts with k and is cut out again
        // further down.
        assertTrue(a.toString(), a.get(1).startsWith("register ann@example.com -> 0 kii id k"));
        assertEquals("connect ann@example.com -> 0", a.get(2));
        // The guid is cut from the upload output so that later lines can be matched exactly.
        String guid = a.get(3).replaceAll(".* guid ", "");
        assertEquals("upload hello.txt -> 0 status 1 guid " + guid, a.get(3));
        assertEquals("file hello.txt status 1 guid " + guid, a.get(4));

        String kiiId = a.get(1).replaceAll(".* kii id ", "");
        List<String> b = OtherDevice.run(server.baseUrl(), "connect " + kiiId + " secret; refresh; list");
        assertEquals(b.toString(), "connect " + kiiId + " -> 0", b.get(1));
        assertEquals("refresh -> 0", b.get(2));
        // The second device lists the same guid, but with status 3 where the uploading device
        // showed 1.
        assertEquals("file hello.txt status 3 guid " + guid, b.get(3));
        server.stop();
    }
}
