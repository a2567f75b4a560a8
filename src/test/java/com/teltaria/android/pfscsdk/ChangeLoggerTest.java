/*
 * Tests IChangeLogger by binding PFSyncService afresh before each test and shutting the host down
 * after it. Records are addressed as row URIs under the files table, and each inserted header
 * points at a small body file written to app storage. The cases cover the result codes of insert,
 * update, delete and purge, the rollback and commit of a transaction, and sync state read back
 * after a restart and after a reset.
 */
package com.teltaria.android.pfscsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.brivelor.sync.example.HostApplication;
import com.teltaria.android.andred.jni.enums.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The change log through PFSyncService's IChangeLogger binder. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLoggerTest {

    private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
    private IChangeLogger log;
    private final Uri files = Uri.parse(Binding.FILES);

    @Before
    public void bind() {
        log = Binding.changeLogger(app);
    }

    @After
    public void stop() {
        app.shutdown();
    }

    private Uri record(int id) {
        return Uri.parse(Binding.FILES + "/" + id);
    }

    /**
     * Writes a body file named after the key and returns a header that names it, with the key as
     * merge key and its size; reusing a key rewrites the same file.
     */
    private ContentValues header(String key) throws Exception {
        File body = new File(app.getFilesDir(), key + ".txt");
        try (FileOutputStream out = new FileOutputStream(body)) {
            out.write(("body of " + key).getBytes("UTF-8"));
        }
        ContentValues values = new ContentValues();
        values.put("UniqueKey", key);
        values.put("Title", "title " + key);
        values.put("Size", body.length());
        values.put("_recordFilepath", body.getAbsolutePath());
        return values;
    }

    @Test
    public void registersLocalChangesWithTheirResultCodes() throws Exception {
        assertEquals(0, log.registerInsertRecord(record(1), header("a"), new Bundle()));
        assertEquals(PFS.RecordSyncStatus.CLIENT_ADD_WAITING, log.getRecordSyncStatus(record(1)));
        // the luid is in use
        assertEquals(10, log.registerInsertRecord(record(1), header("b"), new Bundle()));
        // another record with the same merge key
        assertEquals(3, log.registerInsertRecord(record(2), header("a"), new Bundle()));

        // the body is still to be sent, so an update names the file again
        ContentValues title = header("a");
        title.put("Title", "renamed");
        // An update with no values is refused with 11; the full header, which names the file
        // again, is accepted.
        assertEquals(11, log.registerUpdateRecord(record(1), new ContentValues(), new Bundle()));
        assertEquals(0, log.registerUpdateRecord(record(1), title, new Bundle()));
        // never sent, so it is still an add
        assertEquals(PFS.RecordSyncStatus.CLIENT_ADD_WAITING, log.getRecordSyncStatus(record(1)));

        // Deleting a record that was never registered gives 5.
        assertEquals(5, log.registerDeleteRecord(record(9), new Bundle()));
        assertEquals(0, log.registerDeleteRecord(record(1), new Bundle()));
        // an add that never reached the server is simply dropped
        assertEquals(PFS.RecordSyncStatus.NOTFOUND, log.getRecordSyncStatus(record(1)));

        assertEquals(0, log.registerInsertRecord(record(3), header("c"), new Bundle()));
        assertEquals(0, log.purgeRecordSyncStatus(record(3)));
        // A second purge finds nothing, so it gives the same 5 as an unknown record.
        assertEquals(5, log.purgeRecordSyncStatus(record(3)));
    }

    @Test
    public void transactionsCommitOrRollBack() throws Exception {
        assertEquals(0, log.beginTransaction());
        log.registerInsertRecord(record(1), header("a"), new Bundle());
        // false rolls back and leaves the insert unrecorded; true in the next round keeps it.
        assertEquals(0, log.endTransaction(false));
        assertEquals(PFS.RecordSyncStatus.NOTFOUND, log.getRecordSyncStatus(record(1)));

        assertEquals(0, log.beginTransaction());
        log.registerInsertRecord(record(1), header("a"), new Bundle());
        assertEquals(0, log.endTransaction(true));
        assertEquals(PFS.RecordSyncStatus.CLIENT_ADD_WAITING, log.getRecordSyncStatus(record(1)));
    }

    @Test
    public void syncStateIsReadBackAndSurvivesARestart() throws Exception {
        log.registerInsertRecord(record(1), header("a"), new Bundle());
        log.registerInsertRecord(record(2), header("b"), new Bundle());

        // Restarting the host and binding again shows that the log outlives the service instance.
        app.shutdown();
        log = Binding.changeLogger(app);

        // The two registered records report 6, the unregistered one 1.
        assertArrayEquals(new int[] { 6, 6, 1 },
                log.getRecordsSyncStatus(new Uri[] { record(1), record(2), record(3) }));
        Bundle out = new Bundle();
        assertEquals(1, log.getDatastoreStatus(files, new Bundle(), out));
        // Index 5 of counts holds both registered records.
        assertEquals(2, out.getIntArray("counts")[5]);
        // A record that was never sent has no server URI.
        assertNull(log.getServerRecordUris(new Uri[] { record(1) })[0]);

        // an unsent record keeps its body unless forced
        assertArrayEquals(new int[] { Result.BUSY, Result.NOTFOUND },
                log.skeletonizeRecords(new Uri[] { record(1), record(3) }, false));

        // A reset returns both records to 1, the same as an unregistered record, and the store
        // status to 0; out is reused from the earlier call.
        assertEquals(0, log.resetAllRecordsSyncStatus(files, new Bundle()));
        assertArrayEquals(new int[] { 1, 1 }, log.getRecordsSyncStatus(new Uri[] { record(1), record(2) }));
        assertEquals(0, log.getDatastoreStatus(files, new Bundle(), out));
    }
}
