/*
 * Drives a three-note conflict through the host's Notes app. Both devices sync x, y and z, the
 * other device changes all three, and then this device changes them too, so its next sync leaves
 * them pended. Each note is settled a different way through IChangeLogger: keep this device's
 * value, a merged value, and both win. A last sync must show each outcome on the server.
 */
package com.teltaria.android.pfscsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.brivelor.sync.OtherDevice;
import com.brivelor.sync.example.HostApplication;
import com.brivelor.sync.example.Notes;
import com.teltaria.android.pfscsdk.data.PendedRecordInformation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/** Conflicts that wait for the app, settled through IChangeLogger: the host's notes app. */
@RunWith(RobolectricTestRunner.class)
public class PendedConflictTest {

    /**
     * Extras for the resolve calls; every call in this test passes type 0.
     */
    private static Bundle type(int resolvePendingConflictType) {
        Bundle extras = new Bundle();
        extras.putInt("resolvePendingConflictType", resolvePendingConflictType);
        extras.putBoolean("isRemainderUpdated", false);
        return extras;
    }

    @Test
    public void aNoteChangedOnBothDevicesWaitsUntilTheAppSettlesIt() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        Notes notes = Notes.connect(app);
        notes.add("x", "x0");
        notes.add("y", "y0");
        notes.add("z", "z0");
        assertEquals(0, notes.sync(server.baseUrl(), "alice", "pw"));
        // z's server URI is kept now, before the conflict, to check later that both win leaves the
        // original record in place.
        String zUri = notes.log.getServerRecordUris(new Uri[] { notes.find("z") })[0];
        OtherDevice.run(server.baseUrl(),
                "note-sync alice pw; note-set x xA; note-set y yA; note-set z zA; note-sync alice pw");

        notes.set("x", "xB");
        notes.set("y", "yB");
        notes.set("z", "zB");
        assertEquals(0, notes.sync(server.baseUrl(), "alice", "pw"));
        List<PendedRecordInformation> pended = new ArrayList<PendedRecordInformation>();
        assertEquals(0, notes.log.listPendedRecords(Notes.NOTES, 0, 10, pended));
        assertEquals(3, pended.size());
        for (PendedRecordInformation info : pended) {
            // the server's copy comes with the listing
            String theirs = info.serverValues.getAsString("Title");
            if (info.clientRecord.targetUri.equals(notes.find("x"))) {
                assertEquals("xA", theirs);
                // Type 0 with the plain resolve keeps this device's value, xB, as the later check
                // shows.
                assertEquals(0, notes.log.registerResolvePendingConflict(info.clientRecord, type(0)));
            } else if (info.clientRecord.targetUri.equals(notes.find("y"))) {
                ContentValues merged = new ContentValues();
                merged.put("Title", "yA+yB");
                assertEquals(0, notes.log.registerResolvePendingConflictByMerge(info.clientRecord, merged, type(0)));
            } else {
                // Null values for both win leave each side's version as it is.
                assertEquals(0, notes.log.registerResolvePendingConflictBothWin(info.clientRecord, null, null, type(0)));
            }
        }
        // After all three are settled, the listing call returns 5 rather than 0.
        assertEquals(5, notes.log.listPendedRecords(Notes.NOTES, 0, 10, new ArrayList<PendedRecordInformation>()));
        assertEquals(0, notes.sync(server.baseUrl(), "alice", "pw"));

        assertEquals("xB", title(server, notes, "x"));
        assertEquals("yA+yB", title(server, notes, "y"));
        // both win: the other device's version stays and this one is a new note on the server
        assertEquals("zA", title(server, zUri));
        // z now maps to a new server record, distinct from the URI saved before the conflict.
        assertNotEquals(zUri, notes.log.getServerRecordUris(new Uri[] { notes.find("z") })[0]);
        assertEquals("zB", title(server, notes, "z"));
        app.shutdown();
        server.stop();
    }

    private static String title(CloudServer server, Notes notes, String key) throws Exception {
        return title(server, notes.log.getServerRecordUris(new Uri[] { notes.find(key) })[0]);
    }

    /** The title of the server's record with this URI ("notes/<id>"). */
    private static String title(CloudServer server, String uri) throws Exception {
        // The record id is everything after the first slash of the record URI.
        JSONObject record = server.record("alice", "notes", uri.substring(uri.indexOf('/') + 1));
        return record.getJSONObject("props").getJSONArray("Title").getString(1);
    }
}
