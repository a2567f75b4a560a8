/*
 * Checks that SyncPref keeps the password only in encrypted form in its shared preferences, and
 * that a plain value under the legacy key is read once, moved and removed.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncPrefTest {

    @Test
    public void passwordIsStoredEncryptedAndLegacyPlainTextMigrates() {
        Context context = RuntimeEnvironment.getApplication();
        SyncPref.init(context);
        SharedPreferences prefs = context.getSharedPreferences(
                SyncPref.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SyncPref.setPassword("s3cret pass");
        // The stored string must not contain the plain text, while getPassword still returns it
        // decrypted.
        assertFalse(prefs.getString(SyncPref.PREF_ENCRYPTED_PASSWORD, "").contains("s3cret"));
        assertEquals("s3cret pass", SyncPref.getPassword());

        SyncPref.setPassword("unused");
        // A legacy plain value written after an encrypted one wins on read, and that read deletes
        // the legacy key.
        prefs.edit().putString(SyncPref.PREF_PASSWORD, "legacy").commit();
        assertEquals("legacy", SyncPref.getPassword());
        assertNull(prefs.getString(SyncPref.PREF_PASSWORD, null));
        // After migration, setting a new password must replace the migrated one.
        SyncPref.setPassword("changed");
        assertEquals("changed", SyncPref.getPassword());
    }
}
