// In-memory stand-in for Realm's RealmQuery, written for this app's calls (no canned answers).
// Conditions read model fields by name. As in Realm they are ANDed by default; or() starts a new
// alternative, so AND binds tighter than OR (a.and().b.or().c is (a AND b) OR c); not() negates the
// next condition or group; beginGroup()/endGroup() bracket. sort() and distinct() apply in the order
// they are called.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a query as a tree of predicates: conditions are appended to the innermost open group's
 * current AND-list, or() starts a new alternative in that group, not() wraps the next node in Not,
 * and endGroup() adds the finished group to its parent as one node. Sort and distinct calls are
 * queued as steps. findAll, findFirst and max freeze the tree and copy the steps into a Plan.
 * run() then filters the store's rows of the class with that Plan and applies the steps in call
 * order. Unlike Realm, where each condition and sort method first checks that the instance is open
 * and used on its own thread, the methods that build a query here check nothing about the Realm.
 * Only findAll, findFirst and max call checkIfValid, and that checks only whether the instance is
 * closed.
 */
public class RealmQuery<E extends RealmObject> {

    // ---------------------------------------------------------------- predicate tree

    interface Node {
        boolean test(Object row);
    }

    private static final class Not implements Node {
        final Node inner;

        Not(Node inner) {
            this.inner = inner;
        }

        @Override
        public boolean test(Object row) {
            return !inner.test(row);
        }
    }

    /** Alternatives ORed together; each alternative is a list of terms ANDed together. */
    private static final class Group implements Node {
        final List<List<Node>> alternatives = new ArrayList<>();
        final boolean negated;

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        List<Node> current() {
            return alternatives.get(alternatives.size() - 1);
        }

        @Override
        public boolean test(Object row) {
            for (List<Node> terms : alternatives) {
                boolean all = true;
                for (Node n : terms) {
                    if (!n.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }

        /** An immutable copy, so results keep the conditions they were created with. */
        Group freeze() {
            Group g = new Group(negated);
            g.alternatives.clear();
            for (List<Node> terms : alternatives) {
                List<Node> copy = new ArrayList<>();
                for (Node n : terms) {
                    copy.add(n instanceof Group ? ((Group) n).freeze() : n);
                }
                g.alternatives.add(copy);
            }
            return g;
        }
    }

    private interface ValueTest {
        boolean test(Object value);
    }

    private static final class Condition implements Node {
        final Field field;
        final ValueTest test;

        Condition(Field field, ValueTest test) {
            this.field = field;
            this.test = test;
        }

        @Override
        public boolean test(Object row) {
            return test.test(InMemoryStore.read(field, row));
        }
    }

    /** One sort or distinct step, applied to the filtered rows in call order. */
    interface Step {
        void apply(List<Object> rows);
    }

    // ---------------------------------------------------------------- state

    private final Realm realm;
    private final Class<E> clazz;
    private final InMemoryStore.ModelInfo info;
    private final List<Group> groups = new ArrayList<>();
    private final List<Step> steps = new ArrayList<>();
    private boolean pendingNot;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.info = InMemoryStore.info(clazz);
        groups.add(new Group(false));
    }

    private Group group() {
        return groups.get(groups.size() - 1);
    }

    private RealmQuery<E> add(Node node) {
        if (pendingNot) {
            node = new Not(node);
            pendingNot = false;
        }
        group().current().add(node);
        return this;
    }

    private Field field(String fieldName, InMemoryStore.Kind... kinds) {
        Field f = info.field(fieldName);
        InMemoryStore.Kind actual = InMemoryStore.kindOf(f.getType());
        for (InMemoryStore.Kind k : kinds) {
            if (k == actual) {
                return f;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + actual
                + ", expected " + Arrays.toString(kinds) + ".");
    }

    private RealmQuery<E> condition(String fieldName, InMemoryStore.Kind kind, ValueTest test) {
        return add(new Condition(field(fieldName, kind), test));
    }

    // ---------------------------------------------------------------- value helpers

    /** Realm's INSENSITIVE matching folds Latin-1 letters only. */
    private static int fold(int codePoint, Case casing) {
        if (casing == Case.INSENSITIVE && codePoint <= 0xFF) {
            return Character.toLowerCase(codePoint);
        }
        return codePoint;
    }

    private static String fold(String s, Case casing) {
        if (s == null || casing != Case.INSENSITIVE) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> b.appendCodePoint(fold(cp, casing)));
        return b.toString();
    }

    private static boolean stringEquals(Object value, String expected, Case casing) {
        if (value == null || expected == null) {
            return value == null && expected == null;
        }
        return fold((String) value, casing).equals(fold(expected, casing));
    }

    /** Realm's like(): '*' matches any run of characters, '?' exactly one character. */
    static boolean matchesLike(String text, String pattern, Case casing) {
        int[] t = fold(text, casing).codePoints().toArray();
        int[] p = fold(pattern, casing).codePoints().toArray();
        int ti = 0;
        int pi = 0;
        int star = -1;
        int mark = 0;
        while (ti < t.length) {
            if (pi < p.length && (p[pi] == '?' || (p[pi] != '*' && p[pi] == t[ti]))) {
                ti++;
                pi++;
            } else if (pi < p.length && p[pi] == '*') {
                star = pi++;
                mark = ti;
            } else if (star >= 0) {
                pi = star + 1;
                ti = ++mark;
            } else {
                return false;
            }
        }
        while (pi < p.length && p[pi] == '*') {
            pi++;
        }
        return pi == p.length;
    }

    private static boolean numberEquals(Object value, Number expected) {
        if (value == null || expected == null) {
            return value == null && expected == null;
        }
        return ((Number) value).longValue() == expected.longValue();
    }

    private static boolean floatingEquals(Object value, Number expected) {
        if (value == null || expected == null) {
            return value == null && expected == null;
        }
        return Double.compare(((Number) value).doubleValue(), expected.doubleValue()) == 0;
    }

    private static boolean dateEquals(Object value, Date expected) {
        if (value == null || expected == null) {
            return value == null && expected == null;
        }
        return ((Date) value).getTime() == expected.getTime();
    }

    private static boolean same(Object value, Object expected) {
        return value == null ? expected == null : value.equals(expected);
    }

    // ---------------------------------------------------------------- equalTo / notEqualTo

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return condition(fieldName, InMemoryStore.Kind.STRING, v -> stringEquals(v, value, casing));
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> numberEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> numberEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> numberEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> numberEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return condition(fieldName, InMemoryStore.Kind.DOUBLE, v -> floatingEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return condition(fieldName, InMemoryStore.Kind.FLOAT, v -> floatingEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, InMemoryStore.Kind.BOOLEAN, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return condition(fieldName, InMemoryStore.Kind.DATE, v -> dateEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqualTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return condition(fieldName, InMemoryStore.Kind.STRING, v -> !stringEquals(v, value, casing));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Byte value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> !numberEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Short value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> !numberEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> !numberEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> !numberEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Double value) {
        return condition(fieldName, InMemoryStore.Kind.DOUBLE, v -> !floatingEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Float value) {
        return condition(fieldName, InMemoryStore.Kind.FLOAT, v -> !floatingEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return condition(fieldName, InMemoryStore.Kind.BOOLEAN, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return condition(fieldName, InMemoryStore.Kind.DATE, v -> !dateEquals(v, value));
    }

    // ---------------------------------------------------------------- in

    /** Matches any of the values; an empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        final String[] copy = values == null ? new String[0] : values.clone();
        return condition(fieldName, InMemoryStore.Kind.STRING, v -> {
            for (String s : copy) {
                if (stringEquals(v, s, casing)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return inNumbers(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return inNumbers(fieldName, values);
    }

    private RealmQuery<E> inNumbers(String fieldName, Number[] values) {
        final Number[] copy = values == null ? new Number[0] : values.clone();
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> {
            for (Number n : copy) {
                if (numberEquals(v, n)) {
                    return true;
                }
            }
            return false;
        });
    }

    // ---------------------------------------------------------------- strings

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        final String needle = fold(value, casing);
        return condition(fieldName, InMemoryStore.Kind.STRING,
                v -> v != null && needle != null && fold((String) v, casing).contains(needle));
    }

    public RealmQuery<E> like(String fieldName, String value) {
        return like(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        return condition(fieldName, InMemoryStore.Kind.STRING,
                v -> v != null && value != null && matchesLike((String) v, value, casing));
    }

    // ---------------------------------------------------------------- null / range

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(new Condition(info.field(fieldName), v -> v != null));
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> v != null && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return condition(fieldName, InMemoryStore.Kind.INTEGER, v -> v != null && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return condition(fieldName, InMemoryStore.Kind.DOUBLE, v -> v != null && ((Number) v).doubleValue() < value);
    }

    public RealmQuery<E> lessThan(String fieldName, float value) {
        return condition(fieldName, InMemoryStore.Kind.FLOAT, v -> v != null && ((Number) v).floatValue() < value);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null Date value must be provided.");
        }
        final long limit = value.getTime();
        return condition(fieldName, InMemoryStore.Kind.DATE, v -> v != null && ((Date) v).getTime() < limit);
    }

    // ---------------------------------------------------------------- logic

    /** Conditions are ANDed anyway; this only reads better. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        if (group().current().isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        if (pendingNot) {
            throw new UnsupportedOperationException("Missing condition after not()");
        }
        group().alternatives.add(new ArrayList<>());
        return this;
    }

    /** Negates the next condition or group. */
    public RealmQuery<E> not() {
        pendingNot = !pendingNot;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.add(new Group(pendingNot));
        pendingNot = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        Group g = groups.remove(groups.size() - 1);
        checkComplete(g);
        group().current().add(g.negated ? new Not(g) : g);
        return this;
    }

    private static void checkComplete(Group g) {
        if (g.alternatives.size() > 1 && g.current().isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
    }

    // ---------------------------------------------------------------- sort / distinct

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || fieldNames.length == 0) {
            throw new IllegalArgumentException("You must provide at least one field name.");
        }
        if (sortOrders == null || sortOrders.length != fieldNames.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<Object> order = null;
        for (int i = 0; i < fieldNames.length; i++) {
            Field f = sortableField(fieldNames[i]);
            Comparator<Object> c = (a, b) -> compareValues(InMemoryStore.read(f, a), InMemoryStore.read(f, b));
            if (sortOrders[i] == Sort.DESCENDING) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        final Comparator<Object> finalOrder = order;
        steps.add(rows -> rows.sort(finalOrder)); // List.sort is stable
        return this;
    }

    private Field sortableField(String fieldName) {
        Field f = info.field(fieldName);
        InMemoryStore.Kind k = InMemoryStore.kindOf(f.getType());
        if (k == InMemoryStore.Kind.OBJECT || k == InMemoryStore.Kind.LIST || k == InMemoryStore.Kind.BINARY
                || k == InMemoryStore.Kind.OTHER) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type " + k + " cannot be used for sorting.");
        }
        return f;
    }

    /** Nulls first; strings by code point; dates by time; numbers and booleans by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            return compareCodePoints((String) a, (String) b);
        }
        if (a instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Float || a instanceof Double) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static int compareCodePoints(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return Integer.compare(ca, cb);
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /** Keeps the first row (in the order so far) of each distinct combination of the fields' values. */
    public RealmQuery<E> distinct(String firstFieldName, String... remainingFieldNames) {
        final List<Field> fields = new ArrayList<>();
        fields.add(sortableField(firstFieldName));
        if (remainingFieldNames != null) {
            for (String name : remainingFieldNames) {
                fields.add(sortableField(name));
            }
        }
        steps.add(rows -> {
            Set<List<Object>> seen = new HashSet<>();
            rows.removeIf(row -> {
                List<Object> key = new ArrayList<>(fields.size());
                for (Field f : fields) {
                    Object v = InMemoryStore.read(f, row);
                    key.add(v instanceof Date ? (Object) ((Date) v).getTime()
                            : v instanceof Number && !(v instanceof Float) && !(v instanceof Double)
                            ? (Object) ((Number) v).longValue() : v);
                }
                return !seen.add(key);
            });
        });
        return this;
    }

    // ---------------------------------------------------------------- execution

    /** The conditions and steps as they stand now, fixed for a RealmResults. */
    static final class Plan {
        final Node filter;
        final List<Step> steps;

        Plan(Node filter, List<Step> steps) {
            this.filter = filter;
            this.steps = steps;
        }
    }

    private Plan plan() {
        if (groups.size() > 1) {
            throw new UnsupportedOperationException("Missing endGroup(): " + (groups.size() - 1) + " group(s) still open");
        }
        checkComplete(group());
        return new Plan(group().freeze(), new ArrayList<>(steps));
    }

    /** Runs a plan against the store now. */
    @SuppressWarnings("unchecked")
    static <T> List<T> run(InMemoryStore store, Class<?> clazz, Plan plan) {
        synchronized (store) {
            List<Object> rows = new ArrayList<>();
            for (RealmObject row : store.rows(clazz)) {
                if (plan.filter.test(row)) {
                    rows.add(row);
                }
            }
            for (Step step : plan.steps) {
                step.apply(rows);
            }
            return (List<T>) (List<?>) rows;
        }
    }

    /** Live results: they re-run this query (as it is now) whenever the stored data has changed. */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(realm, clazz, plan());
    }

    /** The first matching object (after sort and distinct), or null. */
    public E findFirst() {
        realm.checkIfValid();
        List<E> rows = run(realm.store, clazz, plan());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The largest value of a numeric field among the matching objects: a Long for integer fields, a
     * Double for float and double fields, or null when no object has a value.
     */
    public Number max(String fieldName) {
        realm.checkIfValid();
        Field f = field(fieldName, InMemoryStore.Kind.INTEGER, InMemoryStore.Kind.FLOAT, InMemoryStore.Kind.DOUBLE);
        boolean integer = InMemoryStore.kindOf(f.getType()) == InMemoryStore.Kind.INTEGER;
        Plan plan = new Plan(plan().filter, new ArrayList<>());
        Number best = null;
        for (Object row : run(realm.store, clazz, plan)) {
            Number v = (Number) InMemoryStore.read(f, row);
            if (v == null) {
                continue;
            }
            if (integer) {
                if (best == null || v.longValue() > best.longValue()) {
                    best = v.longValue();
                }
            } else if (best == null || Double.compare(v.doubleValue(), best.doubleValue()) > 0) {
                best = v.doubleValue();
            }
        }
        return best;
    }
}
