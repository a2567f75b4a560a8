/*
 * Runs PFSyncService sessions for one inserted record against a local server: first with an
 * ISyncListener, then without one, and then against a silent socket, so the session stays open
 * long enough to be paused, resumed and force-stopped. Session status comes from
 * getSyncSessionStatus: -102 once nothing runs, positive while running, negative while paused.
 * Finally, resetting session data is checked for a known and an unknown sync mode.
 */
package com.teltaria.android.pfscsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.teltaria.android.pfscsdk.data.EndSessionParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/** Sync sessions through PFSyncService's ISessionManager binder, with ISyncListener callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    static final String TWOWAY = "syncmode_generic_twoway_sync";

    /** The callbacks a session made. */
    static class Listener extends ISyncListener.Stub {
        final List<Bundle> messages = new ArrayList<Bundle>();
        /**
         * volatile because the service calls back on another thread while awaitEnd polls this
         * field.
         */
        volatile Bundle end;

        public void onEndSession(Bundle b) {
            end = b;
        }

        public void onMessageCompleted(Bundle b) {
            messages.add(b);
        }

        public void onPauseSession(Bundle b) {
        }

        public void onRejectedRecord(Bundle b) {
        }

        public void onSkippedRecord(Bundle b) {
        }

        /**
         * Polls up to 3000 times, 10 apart, and returns null if the session never ended.
         */
        Bundle awaitEnd() {
            for (int i = 0; i < 3000 && end == null; i++) {
                Host.idle(10);
            }
            return end;
        }
    }

    /**
     * The credentials match the user that the test adds to the server.
     */
    static Bundle extras(String url) {
        Bundle extras = new Bundle();
        extras.putString("url", url);
        extras.putString("authUsername", "alice");
        extras.putString("authPassword", "pw");
        return extras;
    }

    @Test
    public void sessionsRunWithCallbacksAndAreControlledWhileRunning() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        server.addUser("alice", "pw");
        // Sets the provider's URIs for the filesync app id before the service is bound.
        GenericSyncProvider.initUris("com.brivelor.sync.generic." + Binding.APP_ID);
        ISessionManager sessions = ISessionManager.Stub.asInterface(Binding.bind(app, ISessionManager.class, "device-1"));
        IChangeLogger log = Binding.changeLogger(app);
        Uri files = Uri.parse(Binding.FILES);
        Uri record = Uri.parse(Binding.FILES + "/1");
        File body = new File(app.getFilesDir(), "a.txt");
        try (FileOutputStream out = new FileOutputStream(body)) {
            out.write("body".getBytes("UTF-8"));
        }
        ContentValues values = new ContentValues();
        values.put("UniqueKey", "a");
        values.put("_recordFilepath", body.getAbsolutePath());
        // The header carries only the key and the body path, and that is enough for the insert to
        // be accepted.
        assertEquals(0, log.registerInsertRecord(record, values, new Bundle()));

        Listener listener = new Listener();
        Bundle extras = extras(server.baseUrl() + "/app/sync/pfs");
        assertEquals(0, sessions.startSyncWithCallback(TWOWAY, extras, listener));
        Bundle end = listener.awaitEnd();
        assertEquals(0, end.getInt("endReason"));
        // getParcelable needs a class loader that knows EndSessionParam, or unparcelling the value
        // fails.
        end.setClassLoader(EndSessionParam.class.getClassLoader());
        EndSessionParam stats = end.getParcelable("endSessionParam");
        // One add was sent for the first data store, and the first message lists the record URI as
        // synced.
        assertEquals(1, stats.sessionStat.dataStores[0].sentCompletedCommandStat.add);
        assertEquals(record.toString(), listener.messages.get(0).getStringArray("syncedRecords")[0]);
        assertEquals(PFS.RecordSyncStatus.COMPLETED, log.getRecordSyncStatus(record));
        // without a callback the session runs the same
        assertEquals(0, sessions.startSync(TWOWAY, extras));
        // Polls for the callback-less session to finish, since it gives no end signal of its own.
        for (int i = 0; i < 3000 && sessions.getSyncSessionStatus(files) != -102; i++) {
            Host.idle(10);
        }
        assertEquals(-102, sessions.getSyncSessionStatus(files));

        // a server that takes the request and never answers keeps the session running
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Listener stopped = new Listener();
            assertEquals(0, sessions.startSyncWithCallback(TWOWAY,
                    extras("http://127.0.0.1:" + silent.getLocalPort() + "/app/sync/pfs"), stopped));
            // A second start while a session runs is refused with 8.
            assertEquals(8, sessions.startSync(TWOWAY, extras));
            assertTrue(sessions.getSyncSessionStatus(files) > 0);
            assertEquals(0, sessions.pauseSync(files, new Bundle()));
            assertTrue(sessions.getSyncSessionStatus(files) < 0);
            assertEquals(0, sessions.resumeSync(files, new Bundle()));
            assertTrue(sessions.getSyncSessionStatus(files) > 0);
            Bundle force = new Bundle();
            force.putBoolean("force", true);
            // force ends the blocked session at once, and its end reason detail must be FORCED.
            assertEquals(0, sessions.stopSync(files, force));
            assertEquals("FORCED", stopped.awaitEnd().getString("endReasonDetail"));
        }

        assertEquals(0, sessions.resetSessionData(files, TWOWAY));
        // An unknown sync mode gives 1 instead of 0.
        assertEquals(1, sessions.resetSessionData(files, "syncmode_unknown"));
        app.shutdown();
        server.stop();
    }
}
