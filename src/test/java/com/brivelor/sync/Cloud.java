/*
 * Test helpers that give a device the app's client signed in as a chosen user, and that put local
 * files into it. signedIn configures the shared client on the host's worker thread and starts
 * syncing. file writes UTF-8 content under the app's external "docs" directory, and kiiFile turns
 * such a file into a KiiFile that carries a mime_type property.
 */
package com.brivelor.sync;

import android.os.Bundle;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import java.io.File;
import java.io.FileOutputStream;

import server.CloudServer;

/** A device of a user with an account on the stand-in server. */
final class Cloud {

    /**
     * The private constructor leaves only the static helpers.
     */
    private Cloud() {
    }

    /** The app's client, signed in without HTTP and connected to the sync service. */
    static KiiClient signedIn(final HostApplication app, final CloudServer server, final String kiiId,
            final String password) throws Exception {
        // initSync is called last so that the server URLs, the auto-update setting and the user
        // are all in place when syncing starts.
        return Host.call(() -> {
            KiiClient client = KiiClient.getInstance(app);
            client.setServerBaseUrl(server.baseUrl());
            client.setIdentityUrl(server.baseUrl() + "/app/identity/");
            client.setAutoUpdate(0);
            // The user arrives through KiiUMInfo with account type KII_ID and the kii id as its
            // name, instead of through a sign-in request.
            client.setKiiUMInfo(new KiiUMInfo(app, kiiId, password, "KII_ID", kiiId));
            client.initSync();
            return client;
        }, 60);
    }

    static File file(HostApplication app, String name, String content) throws Exception {
        File dir = app.getExternalFilesDir("docs");
        // The result of mkdirs is ignored, because the directory may already exist.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    static KiiFile kiiFile(final KiiClient client, final File file, final String mime) throws Exception {
        return Host.call(() -> {
            Bundle props = new Bundle();
            props.putString("mime_type", mime);
            return client.getKiiFile(file.getAbsolutePath(), props);
        }, 30);
    }
}
