/*
 * Keeps notes as rows in NotesProvider and syncs them through two binders of PFSyncService. The
 * constructor binds the session manager and then the change logger. add and set write the provider
 * first and then report the same values to the logger, so a later sync picks the change up. sync
 * starts a session with a listener and idles the main looper until onEndSession delivers the end
 * bundle.
 */
package com.brivelor.sync.example;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.teltaria.android.pfscsdk.IChangeLogger;
import com.teltaria.android.pfscsdk.ISessionManager;
import com.teltaria.android.pfscsdk.ISyncListener;
import com.teltaria.android.pfscsdk.PFSyncService;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The example host's notes app: it keeps notes in NotesProvider and syncs them through
 * PFSyncService's binders directly, with the notes settings, whose conflicts wait for the app.
 */
public final class Notes {

    /**
     * Table URI; a single note lives at NOTES/ID.
     */
    public static final Uri NOTES = Uri.parse("content://" + NotesProvider.AUTHORITY + "/notes");
    public static final String MODE = "syncmode_notes_twoway";
    /**
     * Sent as the "preference" extra in each bind intent.
     */
    static final String SETTINGS = "com.teltaria.android.pfscsdk.PFSyncService.preferences.notes";

    private final HostApplication app;
    public final ISessionManager sessions;
    public final IChangeLogger log;

    private Notes(HostApplication app) {
        this.app = app;
        // Host.bind gives null if no binder arrives after its idling loop, and asInterface then
        // returns null.
        sessions = ISessionManager.Stub.asInterface(bind(ISessionManager.class));
        log = IChangeLogger.Stub.asInterface(bind(IChangeLogger.class));
    }

    public static Notes connect(HostApplication app) {
        return new Notes(app);
    }

    private IBinder bind(Class<?> type) {
        // The interface name is used as the action, and the class name routes the intent to
        // PFSyncService. Each bind carries its own deviceId, made from the hex of nanoTime.
        Intent intent = new Intent(type.getName());
        intent.setClassName(app, PFSyncService.class.getName());
        intent.putExtra("deviceId", "notes-" + Long.toHexString(System.nanoTime()));
        intent.putExtra("preference", SETTINGS);
        return Host.bind(app, intent);
    }

    /** Header values only: a note has no body to send. */
    static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putBoolean("isRemainderUpdated", false);
        return extras;
    }

    public Uri add(String key, String title) throws Exception {
        ContentValues values = new ContentValues();
        values.put("UniqueKey", key);
        values.put("Title", title);
        // The provider returns the new row's URI, or null if the insert fails; that URI is what
        // gets logged.
        Uri uri = app.getContentResolver().insert(NOTES, values);
        log.registerInsertRecord(uri, values, extras());
        return uri;
    }

    /** The note with this key, or null. */
    public Uri find(String key) {
        try (Cursor c = app.getContentResolver().query(NOTES, new String[] { "_id" }, "UniqueKey = ?",
                new String[] { key }, null)) {
            // If more than one row has the key, the first one the cursor returns is used.
            return c.moveToFirst() ? Uri.withAppendedPath(NOTES, c.getString(0)) : null;
        }
    }

    public String title(String key) {
        try (Cursor c = app.getContentResolver().query(NOTES, new String[] { "Title" }, "UniqueKey = ?",
                new String[] { key }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public int set(String key, String title) throws Exception {
        Uri uri = find(key);
        ContentValues values = new ContentValues();
        values.put("Title", title);
        app.getContentResolver().update(uri, values, null, null);
        // Returns the change logger's result, not the number of rows the provider updated.
        return log.registerUpdateRecord(uri, values, extras());
    }

    /** Runs a session against the server as the user; gives its end reason. */
    public int sync(String server, String user, String password) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("url", server + "/app/sync/pfs");
        extras.putString("authUsername", user);
        extras.putString("authPassword", password);
        final AtomicReference<Bundle> end = new AtomicReference<Bundle>();
        int started = sessions.startSyncWithCallback(MODE, extras, new ISyncListener.Stub() {
            public void onEndSession(Bundle b) {
                end.set(b);
            }

            public void onMessageCompleted(Bundle b) {
            }

            public void onPauseSession(Bundle b) {
            }

            public void onRejectedRecord(Bundle b) {
            }

            public void onSkippedRecord(Bundle b) {
            }
        });
        // A non-zero start result comes back negated, for example 2 becomes -2.
        if (started != 0) {
            return -started;
        }
        // Up to 3000 rounds of 10 ms, about 30 s, each moving the looper clock on and sleeping.
        for (int i = 0; i < 3000 && end.get() == null; i++) {
            Host.idle(10);
        }
        if (end.get() == null) {
            throw new TimeoutException("sync session did not end in time");
        }
        return end.get().getInt("endReason");
    }
}
