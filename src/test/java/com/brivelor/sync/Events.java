/*
 * A KiiNewEventListener whose callbacks all do nothing, so a test can subclass it and override
 * only the events it checks.
 */
package com.brivelor.sync;

import android.net.Uri;

/** A KiiNewEventListener that ignores what a test doesn't look at. */
class Events implements KiiNewEventListener {
    public void onNewSyncInsertEvent(Uri[] uri) {
    }

    public void onNewSyncUpdateEvent(Uri[] uri) {
    }

    public void onNewSyncDeleteEvent(Uri[] uri) {
    }

    public void onLocalChangeSyncedEvent(Uri[] uri) {
    }

    public void onSyncComplete(SyncMsg syncMsg) {
    }

    public void onSyncStart(String syncId) {
    }

    public void onQuotaExceeded(Uri uri) {
    }
}
