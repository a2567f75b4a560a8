package com.brivelor.sync;

import static com.brivelor.sync.Identity.field;
import static com.brivelor.sync.Identity.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.example.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void signsInByKiiIdAndByAddressOnceVerifiedOrWithoutHttpFromUmInfo() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(0);
        KiiClient client = Identity.client(app, server);
        String phone = "+886987654321";
        // "phone:" + this password encodes with both '-' and '_' in the URL-safe alphabet
        String password = "x~~~???";
        assertEquals(0, (int) on(() -> client.register(null, password, "TW", "Cy", "0987 654 321")));
        String cy = SyncPref.getKiiId();

        // the device that signed up signs in by kii id: me, then the site's URLs, then the accounts
        assertEquals(0, (int) on(client::connect));
        assertTrue(SyncPref.isLoggedIn());
        assertEquals(server.baseUrl() + "/app/sync/pfs", SyncPref.getSyncUrl());
        assertEquals(server.baseUrl() + "/app/share", SyncPref.getShareUrl());

        // another device signs in by the phone number, which counts once verified by its SMS code
        Identity.newDevice(server);
        assertEquals(-1, (int) on(() -> client.connect(phone, "wrong")));
        assertEquals(-4, (int) on(() -> client.connect(phone, password)));
        String code = field(server.lastMessageTo(phone), "code");
        assertEquals(0, (int) on(() -> new IdentityManager(app).verifyPhoneNumber(phone, code, cy)));
        assertEquals(0, (int) on(() -> client.connect(phone, password)));
        assertEquals(cy, SyncPref.getKiiId());
        assertEquals("Cy", SyncPref.getDisplayName());

        // the user handed over by another app, with no HTTP
        server.stop();
        Identity.newDevice(server);
        client.setKiiUMInfo(new KiiUMInfo(app, cy, password, "PHONE", phone));
        KiiUMInfo info = client.getKiiUMInfo();
        assertEquals(cy + " " + password + " PHONE " + phone + " filesync-app-key", info.getUserId() + " "
                + info.getPassword() + " " + info.getAccountType() + " " + info.getAccountName() + " " + info.getAppKey());
        assertEquals(0, (int) on(client::connect));
        app.shutdown();
    }
}
