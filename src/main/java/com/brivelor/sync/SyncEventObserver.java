/*
 * Keeps a map of sync event listeners keyed by caller-chosen ids and fans each sync event out to
 * all of them. Callers register a listener under an id and unregister it with the same id; each
 * notify method walks the map and invokes one callback per listener.
 */
package com.brivelor.sync;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SyncEventObserver {

    private static final String TAG = "SyncEventObserver";

    /**
     * Ids are unique: register refuses a second listener for an id already present instead of
     * replacing it.
     */
    private Map<Long, KiiNewEventListener> mListeners = new HashMap<Long, KiiNewEventListener>();
    /**
     * Returns true if the listener was added and false if the id was already registered; a null id
     * is a valid HashMap key.
     */
    public boolean register(Long id, KiiNewEventListener listener) {
        if (mListeners == null) {
            mListeners = new HashMap<Long, KiiNewEventListener>();
        }
        if (!mListeners.containsKey(id)) {
            mListeners.put(id, listener);
            return true;
        }
        return false;
    }

    /**
     * Unknown ids are ignored.
     */
    public void unregister(Long id) {
        if (mListeners != null) {
            if (mListeners.containsKey(id)) {
                mListeners.remove(id);
            }
        }
    }

    /**
     * Each listener's exception is logged and the loop continues, so one failing listener does not
     * stop the others. Call order follows HashMap iteration and is unspecified. A callback that
     * registers or unregisters changes the map mid-loop, and the iterator then throws
     * ConcurrentModificationException outside the try.
     */
    public void notifySyncInsert (Uri [] iUris) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                try {
                    l.onNewSyncInsertEvent(iUris);
                } catch (Exception ex) {
                    Log.d(TAG, "Listener failed on sync insert event", ex);
                }
            }
        }
    }

    public void notifySyncDelete (Uri [] iUris) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                try {
                    l.onNewSyncDeleteEvent(iUris);
                } catch (Exception ex) {
                    Log.d(TAG, "Listener failed on sync delete event", ex);
                }
            }
        }
    }

    public void notifySyncUpdate (Uri [] iUris) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                try {
                    l.onNewSyncUpdateEvent(iUris);
                } catch (Exception ex) {
                    Log.d(TAG, "Listener failed on sync update event", ex);
                }
            }
        }
    }

    public void notifyLocalChangeSynced (Uri [] iUris) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                try {
                    l.onLocalChangeSyncedEvent(iUris);
                } catch (Exception ex) {
                    Log.d(TAG, "Listener failed on local change synced event", ex);
                }
            }
        }
     }

    void notifySyncStart (String iMessage) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                try {
                    l.onSyncStart(iMessage);
                } catch (Exception ex) {
                    Log.d(TAG, "Listener failed on sync start", ex);
                }
            }
        }
    }

    void notifySyncComplete (SyncMsg msg) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                try {
                    l.onSyncComplete(msg);
                } catch (Exception ex) {
                    Log.d(TAG, "Listener failed on sync complete", ex);
                }
            }
        }
    }

    /**
     * Exceptions are not caught here, unlike in the other notifiers: one thrown by a listener
     * propagates to the caller, and the remaining listeners are skipped.
     */
    void notifyQuotaExceeded (Uri iResourceURI) {
        if (mListeners != null) {
            for (Long id : mListeners.keySet()) {
                KiiNewEventListener l = mListeners.get(id);
                l.onQuotaExceeded (iResourceURI);
            }
        }
    }
}
