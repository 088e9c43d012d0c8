// Helper of the in-memory Firestore stand-in (no class of this name in Firestore), written from this app's
// calls: the one document store of the process (collection path -> document id -> data) with its atomic
// writes and the query snapshot listeners that are told about them on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.TaskExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class LocalStore {

    /** One set (whole document), update (some fields, document must exist) or delete. */
    static final class Write {
        final DocumentReference ref;
        final Map<String, Object> data;      // set: the stored data; update: dotted field -> stored value
        final boolean update;

        Write(DocumentReference ref, Map<String, Object> data, boolean update) {
            this.ref = ref;
            this.data = data;
            this.update = update;
        }

        static Write update(DocumentReference ref, String field, Object value, Object... more) {
            if (more.length % 2 != 0) {
                throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put(field, Values.encode(value));
            for (int i = 0; i < more.length; i += 2) {
                if (!(more[i] instanceof String)) {
                    throw new IllegalArgumentException("Excepted field name at argument position " + (i + 2) + " but got " + more[i] + " in call to update.");
                }
                fields.put((String) more[i], Values.encode(more[i + 1]));
            }
            return new Write(ref, fields, true);
        }
    }

    /** A query listener: remembers what it delivered last so it is told only about changes. */
    final class QueryListener implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        List<QueryDocumentSnapshot> last;
        volatile boolean active = true;

        QueryListener(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Posts the current result if it differs from the last one delivered (called under the store lock). */
        void refresh() {
            List<QueryDocumentSnapshot> docs = query.run();
            if (last != null && same(last, docs)) return;
            last = docs;
            QuerySnapshot snapshot = new QuerySnapshot(docs);
            TaskExecutors.MAIN_THREAD.execute(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (LocalStore.this) {
                listeners.remove(this);
            }
        }
    }

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<QueryListener> listeners = new ArrayList<>();

    synchronized Map<String, Object> read(DocumentReference ref) {
        TreeMap<String, Map<String, Object>> docs = collections.get(ref.collectionPath());
        return docs == null ? null : docs.get(ref.getId());
    }

    /** The documents of one collection in document id order (data maps are never changed in place). */
    synchronized List<Map.Entry<String, Map<String, Object>>> documents(String collectionPath) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        return docs == null ? new ArrayList<>() : new ArrayList<>(docs.entrySet());
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        QueryListener l = new QueryListener(query, listener);
        listeners.add(l);
        l.refresh();
        return l;
    }

    /** Applies every write or, when an update names a missing document, none. */
    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<DocumentReference, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write w : writes) {
            Map<String, Object> current = staged.containsKey(w.ref) ? staged.get(w.ref) : read(w.ref);
            if (!w.update) {
                staged.put(w.ref, w.data);
                continue;
            }
            if (current == null) {
                throw new FirebaseFirestoreException("No document to update: " + w.ref.getPath(),
                        FirebaseFirestoreException.Code.NOT_FOUND);
            }
            for (Map.Entry<String, Object> f : w.data.entrySet()) {
                current = Values.withField(current, f.getKey(), f.getValue());
            }
            staged.put(w.ref, current);
        }
        for (Map.Entry<DocumentReference, Map<String, Object>> e : staged.entrySet()) {
            String coll = e.getKey().collectionPath();
            if (e.getValue() == null) {
                TreeMap<String, Map<String, Object>> docs = collections.get(coll);
                if (docs != null) docs.remove(e.getKey().getId());
            } else {
                collections.computeIfAbsent(coll, k -> new TreeMap<>(Values::compareStrings))
                        .put(e.getKey().getId(), e.getValue());
            }
        }
        for (QueryListener l : new ArrayList<>(listeners)) l.refresh();
    }

    private static boolean same(List<QueryDocumentSnapshot> a, List<QueryDocumentSnapshot> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getId().equals(b.get(i).getId()) || !a.get(i).data.equals(b.get(i).data)) return false;
        }
        return true;
    }
}
