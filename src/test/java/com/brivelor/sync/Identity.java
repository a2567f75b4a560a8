package com.brivelor.sync;

import com.brivelor.sync.example.Host;
import com.brivelor.sync.example.HostApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.CloudServer;

/** A device whose client talks to the stand-in server's identity service, not yet signed in. */
final class Identity {

    private Identity() {
    }

    static KiiClient client(final HostApplication app, final CloudServer server) throws Exception {
        return on(() -> {
            KiiClient client = KiiClient.getInstance(app);
            client.setIdentityUrl(server.baseUrl() + "/app/identity/");
            client.setAutoUpdate(0);
            return client;
        });
    }

    /** Runs a blocking library call on the host's worker thread. */
    static <T> T on(Callable<T> call) throws Exception {
        return Host.call(call, 60);
    }

    /** Forgets the user, as a new device (or wipeOut) leaves the preferences. */
    static void newDevice(CloudServer server) {
        SyncPref.clearAllWithoutAppId();
        SyncPref.setIdentityUrl(server.baseUrl() + "/app/identity/");
        SyncPref.setAutoUpdate(0);
    }

    /** The value of key in a server message such as "invitationCode=..&siteId=..". */
    static String field(String message, String key) {
        for (String pair : message.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** The addresses of the accounts the client last fetched from the server. */
    static List<String> myAccounts() {
        List<String> addresses = new ArrayList<String>();
        for (KiiAccount account : SyncPref.getKiiUserAccounts()) {
            addresses.add(account.getType() + ":" + account.getAddress() + (account.getValidated() ? "" : "?"));
        }
        return addresses;
    }
}
