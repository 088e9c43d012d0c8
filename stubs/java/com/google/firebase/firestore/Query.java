// Stand-in for Firestore's Query, written from this app's calls: equality filters, chained orderBy with
// directions (the field must exist; ties and the default order go by document id), limit, startAt/endAt
// cursors on the orderBy fields, one-time get and snapshot listeners over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;   // {field, stored value}
    private final List<Object[]> orders;    // {field, Direction}
    private final long limit;               // 0: none
    private final List<Object> startAt;
    private final List<Object> endAt;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, Collections.emptyList(), Collections.emptyList(), 0, null, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders,
                  long limit, List<Object> startAt, List<Object> endAt) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    private static List<Object[]> plus(List<Object[]> list, Object[] item) {
        List<Object[]> copy = new ArrayList<>(list);
        copy.add(item);
        return copy;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, path, plus(filters, new Object[]{field, Values.encode(value)}), orders, limit, startAt, endAt);
    }

    public Query orderBy(String field, Direction direction) {
        if (startAt != null || endAt != null) {
            throw new IllegalArgumentException("Invalid query. You must not call Query.startAt() or Query.endAt() before calling Query.orderBy().");
        }
        return new Query(firestore, path, filters, plus(orders, new Object[]{field, direction}), limit, startAt, endAt);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, path, filters, orders, limit, startAt, endAt);
    }

    public Query startAt(Object... fieldValues) {
        return new Query(firestore, path, filters, orders, limit, cursor("startAt", fieldValues), endAt);
    }

    public Query endAt(Object... fieldValues) {
        return new Query(firestore, path, filters, orders, limit, startAt, cursor("endAt", fieldValues));
    }

    private List<Object> cursor(String method, Object[] values) {
        if (values.length > orders.size()) {
            throw new IllegalArgumentException("Too many arguments provided to " + method + "(). The number of arguments must be less than or equal to the number of orderBy() clauses.");
        }
        List<Object> list = new ArrayList<>();
        for (Object v : values) list.add(Values.encode(v));
        return list;
    }

    /**
     * Firestore's get() reads from the server or the cache and completes later, but here the Task
     * is already complete, holding the in-memory result, when it is returned.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run()));
    }

    /** Called at once with the current result, then after each write that changes it. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.store.listen(this, listener);
    }

    /** The matching documents of the collection, ordered, cut by the cursors and the limit. */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.store.documents(path)) {
            Map<String, Object> data = e.getValue();
            boolean match = true;
            // Any mix of equality filters and orderBy fields runs here, without the composite
            // indexes Firestore may require before such a query can succeed.
            for (Object[] f : filters) {
                Object v = Values.field(data, (String) f[0]);
                match &= v != Values.MISSING && Values.compare(v, f[1]) == 0;
            }
            for (Object[] o : orders) match &= Values.field(data, (String) o[0]) != Values.MISSING;
            if (!match) continue;
            QueryDocumentSnapshot doc = new QueryDocumentSnapshot(new DocumentReference(firestore, path + "/" + e.getKey()), data);
            if (startAt != null && compareToCursor(doc, startAt) < 0) continue;
            if (endAt != null && compareToCursor(doc, endAt) > 0) continue;
            out.add(doc);
        }
        boolean lastDescending = !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
        out.sort((a, b) -> {
            int c = compareToCursor(a, fieldValues(b));
            if (c != 0) return c;
            c = Values.compareStrings(a.getId(), b.getId());
            return lastDescending ? -c : c;
        });
        return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, (int) limit)) : out;
    }

    private List<Object> fieldValues(DocumentSnapshot doc) {
        Object[] values = new Object[orders.size()];
        for (int i = 0; i < values.length; i++) values[i] = Values.field(doc.data, (String) orders.get(i)[0]);
        return Arrays.asList(values);
    }

    /** Order of the document against cursor values given for the first orderBy fields. */
    private int compareToCursor(DocumentSnapshot doc, List<Object> cursor) {
        for (int i = 0; i < cursor.size(); i++) {
            int c = Values.compare(Values.field(doc.data, (String) orders.get(i)[0]), cursor.get(i));
            if (c != 0) return orders.get(i)[1] == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }
}
