/*
 * Runs a script of commands against the sync library under Robolectric and prints what each one
 * returns. run() records three broadcast actions first, then splits host.script on ';' and hands
 * each non-empty command, as whitespace-separated tokens, to run(String[]). When the script ends
 * it prints the recorded broadcasts and destroys the app's services. Library calls go through
 * Host.call, so they run on the worker thread while the main looper is idled. The client field is
 * set only by start() or restart, so upload, update, delete, download, refresh, list and the other
 * client commands need one of start, restart, login, register or connect earlier in the script.
 */
package com.brivelor.sync.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.IdentityManager;
import com.brivelor.sync.KiiClient;
import com.brivelor.sync.KiiFile;
import com.brivelor.sync.KiiUser;
import com.brivelor.sync.SyncPref;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The example host app: started by the README's run command, it brings the app up under
 * Robolectric and does what an app does with the library, printing what it gets.
 *
 * What it does is a script of commands separated by ';' in the system property host.script
 * (default "start; restart"); host.server names the server's base URL. Commands:
 * start, restart, login KIIID PASSWORD, register EMAIL PASSWORD, connect USER PASSWORD (both over HTTP),
 * upload NAME TEXT [CATEGORY], photo NAME, update NAME TEXT, delete NAME, deletefiles NAME..., download NAME,
 * refresh, list, poke ADDRESS..., shared (the files other users shared with this one);
 * for the notes app: note-add KEY TITLE, note-set KEY TITLE, note-sync KIIID PASSWORD.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    /**
     * Broadcast actions recorded together with KiiClient.ACTION_INIT_COMPLETE; the intents
     * received are printed only after the whole script has run.
     */
    static final String INITIALIZED = "com.teltaria.android.pfscsdk.INITIALIZED";
    static final String DATARESET = "com.teltaria.android.pfscsdk.DATARESET";

    /** The app's own client: its constructor sets up and connects at once. */
    static class AppClient extends KiiClient {
        /**
         * All setup happens in super(app), so restart builds this inside Host.call with a 60 s
         * limit to keep the main looper running while it connects.
         */
        AppClient(HostApplication app) throws Exception {
            super(app);
        }
    }

    private HostApplication app;
    /**
     * Shared by every command once set; while it is non-null, start() returns at once.
     */
    private KiiClient client;
    /**
     * Created on the first note command and kept until the run ends.
     */
    private Notes notes;

    static void print(String line) {
        System.out.println("host: " + line);
    }

    @Test
    public void run() throws Exception {
        // The receiver is registered before any command runs, so broadcasts sent during start are
        // captured too.
        app = (HostApplication) RuntimeEnvironment.getApplication();
        List<Intent> events = Host.record(app, INITIALIZED, DATARESET, KiiClient.ACTION_INIT_COMPLETE);
        // The default "start; restart" splits into "start" and " restart", and trimming gives the
        // two commands; empty pieces, from ";;" or a trailing ';', are skipped.
        for (String command : System.getProperty("host.script", "start; restart").split(";")) {
            if (!command.trim().isEmpty()) {
                run(command.trim().split("\\s+"));
            }
        }
        for (Intent event : events) {
            print("broadcast " + event.getAction() + " " + event.getExtras());
        }
        // Destroys the services created during the script so none of them outlive the run.
        app.shutdown();
    }

    /**
     * Arguments are read by position, so a command given too few tokens fails with an
     * ArrayIndexOutOfBoundsException and the test stops there.
     */
    private void run(final String[] c) throws Exception {
        switch (c[0]) {
        case "start":
            start();
            print("sync service connected; session status " + Host.call(client::getProgress, 30));
            break;
        case "restart":
            // The app's process ends and starts again: the services go, the data stays.
            app.shutdown();
            // Replaces any earlier client. Because client is now non-null, start() does not set
            // the server, auto-update or initSync again for this instance.
            client = Host.call(() -> new AppClient(app), 60);
            print("restarted");
            break;
        case "login":
            start();
            Host.call(() -> {
                // Uses c[1] as both the user id and the account name, with "KII_ID" as the account
                // type; the lambda returns null only because Callable needs a value.
                client.setKiiUMInfo(new KiiUMInfo(app, c[1], c[2], "KII_ID", c[1]));
                return null;
            }, 30);
            print("logged in as " + c[1]);
            break;
        case "register":
            start();
            // Registers with country "US" and null for the last two arguments; the kii id printed
            // is read from SyncPref after the call returns.
            int registered = Host.call(() -> client.register(c[1], c[2], "US", null, null), 60);
            print("register " + c[1] + " -> " + registered + " kii id " + SyncPref.getKiiId());
            break;
        case "connect":
            start();
            print("connect " + c[1] + " -> " + Host.call(() -> client.connect(c[1], c[2]), 60));
            break;
        case "upload":
        case "photo":
            // photo writes a PNG under the photos folder and ignores c[2]; upload writes c[2] as
            // text under docs.
            File file = c[0].equals("photo") ? photo(c[1]) : write(c[1], c[2]);
            final KiiFile created = Host.call(() -> {
                Bundle props = new Bundle();
                props.putString("mime_type", c[0].equals("photo") ? "image/png" : "text/plain");
                return client.getKiiFile(file.getAbsolutePath(), props);
            }, 30);
            // The optional fourth token sets the category before the upload starts, so it is sent
            // with the file.
            if (c.length > 3) {
                created.setCategory(c[3]);
            }
            int uploaded = Host.call(() -> client.upload(created), 120);
            print("upload " + c[1] + " -> " + uploaded + " status " + created.getStatus() + " guid " + created.getGuid());
            break;
        case "update":
            // Rewrites the file on disk first, then looks up the library's record by title and
            // points it at its own local path before updateBody.
            write(c[1], c[2]);
            KiiFile changed = find(c[1]);
            changed.changeFile(new File(changed.getLocalPath()));
            print("update " + c[1] + " -> " + Host.call(() -> client.updateBody(changed, true), 120));
            break;
        case "delete":
            KiiFile gone = find(c[1]);
            print("delete " + c[1] + " -> " + Host.call(() -> client.delete(gone), 120));
            break;
        case "deletefiles":
            // "deletefiles a b" gives an array of 2. Each find throws when a title is missing, so
            // nothing is deleted unless every title is found.
            KiiFile[] many = new KiiFile[c.length - 1];
            for (int i = 1; i < c.length; i++) {
                many[i - 1] = find(c[i]);
            }
            print("deletefiles -> " + Host.call(() -> client.deleteFiles(many), 120));
            break;
        case "download":
            KiiFile wanted = find(c[1]);
            print("download " + c[1] + " -> " + Host.call(() -> client.download(wanted), 120));
            break;
        case "note-add":
            print("note-add " + c[1] + " -> " + notes().add(c[1], c[2]));
            break;
        case "note-set":
            print("note-set " + c[1] + " -> " + notes().set(c[1], c[2]));
            break;
        case "note-sync":
            print("note-sync -> " + notes().sync(System.getProperty("host.server"), c[1], c[2]));
            break;
        case "refresh":
            print("refresh -> " + Host.call(client::refresh, 120));
            break;
        case "list":
            // listAll also returns directories; these print their bucket name instead of a title.
            for (KiiFile f : Host.call(client::listAll, 30)) {
                print(f.isDirectory() ? "folder " + f.getBucketName()
                        : "file " + f.getTitle() + " status " + f.getStatus() + " guid " + f.getGuid());
            }
            break;
        case "poke":
            // The addresses are every token after the command, as a view over the token array.
            List<String> poked = Arrays.asList(c).subList(1, c.length);
            print("poke " + poked + " -> " + Host.call(() -> new IdentityManager(app).pokeNewUser(poked), 60));
            break;
        case "shared":
            // Two steps: first the users who shared with this one, then each user's share history,
            // each step with its own 30 s limit.
            for (KiiUser from : Host.call(KiiUser::getShareFromKiiUsers, 30)) {
                for (KiiFile f : Host.call(from::getShareFromHistory, 30)) {
                    print("shared from " + from.getKiiId() + ": " + f.getTitle() + " read " + f.getRead());
                }
            }
            break;
        default:
            // An unknown command ends the test with this exception, and the commands after it are
            // not run.
            throw new IllegalArgumentException("unknown command " + c[0]);
        }
    }

    /** The host's notes app, connected on first use. */
    private Notes notes() {
        if (notes == null) {
            notes = Notes.connect(app);
        }
        return notes;
    }

    /**
     * Sets up the client only once. It applies host.server to both the base URL and the identity
     * URL, sets auto-update to 0, turns thumbnails on, then waits up to 60 s for initSync.
     */
    private void start() throws Exception {
        if (client != null) {
            return;
        }
        client = Host.call(() -> KiiClient.getInstance(app), 30);
        String server = System.getProperty("host.server");
        if (server != null) {
            client.setServerBaseUrl(server);
            client.setIdentityUrl(server + "/app/identity/");
        }
        client.setAutoUpdate(0);
        client.setGenerateThumbnail(true);
        Host.call(() -> {
            client.initSync();
            return null;
        }, 60);
        // Reads appname from the library's preferences file; it prints null if nothing has been
        // stored there yet.
        print("KiiClient set up for app id " + app.getSharedPreferences(
                "com.brivelor.sync.preferences", 0).getString("appname", null));
    }

    private File write(String name, String text) throws Exception {
        // An existing file of the same name is overwritten.
        File dir = app.getExternalFilesDir("docs");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** A small picture, drawn as the app would save one. */
    private File photo(String name) throws Exception {
        File dir = app.getExternalFilesDir("photos");
        dir.mkdirs();
        File file = new File(dir, name);
        // A 64×48 bitmap filled with a single colour; PNG is lossless, so the quality of 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Lists all records again on each call and returns the first non-directory whose title matches
     * exactly; it throws if there is none.
     */
    private KiiFile find(String title) throws Exception {
        for (KiiFile f : Host.call(client::listAll, 30)) {
            if (f.isFile() && title.equals(f.getTitle())) {
                return f;
            }
        }
        throw new IllegalArgumentException("no file " + title);
    }

    /**
     * Exits with 0 only when the test passes, after printing each failure's message and trace.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
