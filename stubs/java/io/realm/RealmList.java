// In-memory stand-in for Realm's RealmList, written for this app's calls (no canned answers).
// An ArrayList; once it is the list field of a stored object it is "managed": objects added to it
// (inside a write transaction) are stored too, updating the row with the same primary key, and
// deleteAllFromRealm works.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /** The store this list belongs to, or null while unmanaged. */
    transient InMemoryStore store;

    public RealmList() {
        super();
    }

    @SuppressWarnings("unchecked")
    private E manage(E element) {
        InMemoryStore s = store;
        if (s == null) {
            return element;
        }
        synchronized (s) {
            Realm.checkInWriteTransaction(s);
            return (E) s.manageElement(element, true, new IdentityHashMap<>());
        }
    }

    private List<E> manageAll(Collection<? extends E> c) {
        List<E> out = new ArrayList<>(c.size());
        for (E e : c) {
            out.add(manage(e));
        }
        return out;
    }

    @Override
    public boolean add(E element) {
        return super.add(manage(element));
    }

    @Override
    public void add(int index, E element) {
        super.add(index, manage(element));
    }

    @Override
    public E set(int index, E element) {
        return super.set(index, manage(element));
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return super.addAll(store == null ? c : manageAll(c));
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return super.addAll(index, store == null ? c : manageAll(c));
    }

    /**
     * Deletes every object in this managed list from the store and empties the list. Needs a write
     * transaction. Returns whether anything was deleted.
     */
    public boolean deleteAllFromRealm() {
        InMemoryStore s = store;
        if (s == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        synchronized (s) {
            Realm.checkInWriteTransaction(s);
            if (isEmpty()) {
                return false;
            }
            List<RealmObject> objects = new ArrayList<>();
            for (E e : this) {
                if (e instanceof RealmObject) {
                    objects.add((RealmObject) e);
                }
            }
            s.delete(objects);
            super.clear();
            return true;
        }
    }

    /** Store use: replaces the elements without managing them again. */
    void replaceContents(Collection<? extends E> elements) {
        super.clear();
        super.addAll(elements);
    }

    /** Store use: drops every element that is one of the given (deleted) objects. */
    void removeIdentities(Set<RealmObject> gone) {
        for (Iterator<E> it = iterator(); it.hasNext(); ) {
            E e = it.next();
            if (e instanceof RealmObject && gone.contains(e)) {
                it.remove();
            }
        }
    }
}
