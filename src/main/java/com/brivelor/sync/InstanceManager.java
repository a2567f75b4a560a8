/*
 * Process-wide registry of KiiFile objects, reached through getInstance, that pushes dirty or
 * deleted state onto registered files by id and then drops them. It is backed by a
 * CopyOnWriteArraySet, so each loop iterates over a snapshot and removing items inside the loop is
 * allowed.
 */
package com.brivelor.sync;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class InstanceManager {

    /**
     * Duplicate entries are decided by KiiFile's equals.
     */
    Set<KiiFile> set = new CopyOnWriteArraySet<KiiFile>();
    private static InstanceManager INSTANCE = new InstanceManager();

    private InstanceManager() {
    }

    public static InstanceManager getInstance() {
        return INSTANCE;
    }

    public void add(KiiFile kiiFileImpl) {
        set.add(kiiFileImpl);
    }

    /**
     * Every registered file with this id is flagged and removed; an unknown id leaves the set
     * unchanged.
     */
    public void setDirty(long id) {
        Iterator<KiiFile> itr = set.iterator();
        while (itr.hasNext()) {
            KiiFile kiiFile = itr.next();
            if (kiiFile.getId().longValue() == id) {
                kiiFile.setDirty(true);
                set.remove(kiiFile);

            }
        }
    }

    public void setDeleted(long id) {
        Iterator<KiiFile> itr = set.iterator();
        while (itr.hasNext()) {
            KiiFile kiiFile = itr.next();
            if (kiiFile.getId().longValue() == id) {
                kiiFile.setDeleted();
                set.remove(kiiFile);

            }
        }
    }

    public void setAllDeleted() {
        // Marks every file in a copied array as deleted, then empties the set.
        KiiFile[] array = set.toArray(new KiiFile[set.size()]);
        for (KiiFile file : array) {
            file.setDeleted();
        }
        set.clear();
    }
}
