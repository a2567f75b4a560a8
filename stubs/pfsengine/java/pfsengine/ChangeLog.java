package pfsengine;

import com.teltaria.android.andred.jni.data.PropertyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the native engine's storage: what the engine keeps on the device, saved under the
 * data directory that _createFileStorage is given so that a restarted service finds it.
 */
final class ChangeLog implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String FILE_NAME = "pfsengine.state";

    /** One record of the change log. */
    static final class Rec implements Serializable {
        private static final long serialVersionUID = 1L;

        String luid;
        int dataTypeId;
        /** Property values by property index, as the app last registered or the server sent them. */
        TreeMap<Integer, PropertyValue> values = new TreeMap<Integer, PropertyValue>();
        /** Indexes changed locally since the record was last sent. */
        Set<Integer> changed = new HashSet<Integer>();
        /** RecordState value. */
        int state;
        /** The server's id and URI for the record, once it has one. */
        String serverId;
        String serverUri;
        /** The server's version of the record that this device holds. */
        long serverVersion;
        /** The body changed locally and still has to be sent. */
        boolean remainderUpdated;
        int estimatedSize;
        /** Send the local change over the server's version, as a conflict's decision said. */
        boolean force;
        /** A conflict waiting for the app: the server's copy, and the pended record holding it. */
        String pendingServer;
        String pendedLuid;
    }

    String deviceId;
    /** Records per datastore (store id = index of the datastore), by luid. */
    Map<Integer, LinkedHashMap<String, Rec>> stores = new TreeMap<Integer, LinkedHashMap<String, Rec>>();

    transient File file;

    LinkedHashMap<String, Rec> store(int storeId) {
        LinkedHashMap<String, Rec> store = stores.get(storeId);
        if (store == null) {
            store = new LinkedHashMap<String, Rec>();
            stores.put(storeId, store);
        }
        return store;
    }

    /** The record with this server id, or null. */
    Rec byServerId(int storeId, String serverId) {
        for (Rec rec : store(storeId).values()) {
            if (serverId.equals(rec.serverId)) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Reads the change log saved in dataDir; a missing or unreadable file gives an empty one,
     * with fresh set.
     */
    static ChangeLog open(String dataDir, boolean[] fresh) {
        File dir = new File(dataDir);
        dir.mkdirs();
        File file = new File(dir, FILE_NAME);
        ChangeLog log = null;
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                log = (ChangeLog) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                log = null;
            }
        }
        fresh[0] = log == null;
        if (log == null) {
            log = new ChangeLog();
        }
        log.file = file;
        return log;
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("can't save the change log to " + file, e);
        }
    }

    /** The records of every store, as bytes, for a transaction to roll back to. */
    byte[] snapshot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stores);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    void restore(byte[] snapshot) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(snapshot))) {
            stores = (Map<Integer, LinkedHashMap<String, Rec>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
