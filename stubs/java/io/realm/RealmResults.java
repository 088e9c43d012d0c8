// In-memory stand-in for Realm's RealmResults, written for this app's calls (no canned answers).
// Live like Realm's: it keeps its query and re-runs it whenever the store has changed (always while a
// write transaction is open, since setters on stored objects change data without telling the store),
// so later writes show up in size(), get() and iteration. An iterator walks the rows as they were
// when it was created, so deleting while iterating is safe.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery.Plan plan;
    private List<E> cached;
    private long cachedVersion = -1;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery.Plan plan) {
        this.realm = realm;
        this.clazz = clazz;
        this.plan = plan;
    }

    private List<E> rows() {
        realm.checkIfValid();
        InMemoryStore store = realm.store;
        synchronized (store) {
            if (cached == null || store.writer != null || cachedVersion != store.version) {
                cached = RealmQuery.run(store, clazz, plan);
                cachedVersion = store.version;
            }
            return cached;
        }
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    /**
     * Deletes every object currently in the results from the store. Needs this Realm's write
     * transaction. Returns whether anything was deleted.
     */
    public boolean deleteAllFromRealm() {
        realm.checkIfValid();
        InMemoryStore store = realm.store;
        synchronized (store) {
            if (store.writer != realm) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
            List<E> rows = new ArrayList<>(rows());
            if (rows.isEmpty()) {
                return false;
            }
            store.delete(rows);
            return true;
        }
    }
}
