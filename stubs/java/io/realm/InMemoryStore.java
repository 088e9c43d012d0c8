// Helper of the in-memory Realm stand-in (Realm has no class of this name): the one process-wide
// store behind Realm, RealmQuery, RealmResults, RealmList and RealmObject, written for this app's
// calls. Objects are plain Java model instances read and written through reflection.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class InMemoryStore {

    static final InMemoryStore INSTANCE = new InMemoryStore();

    /** Column kinds, used to check query arguments against field types. */
    enum Kind { STRING, INTEGER, BOOLEAN, FLOAT, DOUBLE, DATE, BINARY, OBJECT, LIST, OTHER }

    /** Persisted fields of one model class. */
    static final class ModelInfo {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new LinkedHashMap<>();
        final Field primaryKey;
        final boolean hasLinks;

        ModelInfo(Class<?> type) {
            this.type = type;
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            Field pk = null;
            boolean links = false;
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // A field annotated @Ignore is still taken as a column here. Realm skips
                    // @Ignore fields, just as it skips static and transient ones.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.getName().contains("$") || f.getName().startsWith("__")) {
                        continue; // not columns; the last two skip fields added by tools
                    }
                    f.setAccessible(true);
                    fields.add(f);
                    byName.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        pk = f;
                    }
                    Kind k = kindOf(f.getType());
                    if (k == Kind.OBJECT || k == Kind.LIST) {
                        links = true;
                    }
                }
            }
            this.primaryKey = pk;
            this.hasLinks = links;
        }

        Field field(String name) {
            Field f = byName.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            }
            return f;
        }
    }

    /** One class's rows, in table order, plus the primary key index. */
    static final class Table {
        final ModelInfo info;
        final ArrayList<RealmObject> rows = new ArrayList<>();
        final HashMap<Object, RealmObject> byKey = new HashMap<>();

        Table(ModelInfo info) {
            this.info = info;
        }
    }

    /** State captured by beginTransaction so cancelTransaction can put it back. */
    static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> rows = new HashMap<>();
        final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    /** A RealmList field value as captured in a snapshot: the list instance and its elements. */
    private static final class ListState {
        final RealmList<Object> list;
        final List<Object> elements;

        ListState(RealmList<Object> list) {
            this.list = list;
            this.elements = new ArrayList<>(list);
        }
    }

    private static final Map<Class<?>, ModelInfo> INFOS = new HashMap<>();

    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();

    /** Bumped on every change, so RealmResults know when to re-run their query. */
    long version;
    /** The Realm instance holding the write transaction, or null. */
    Realm writer;
    Snapshot snapshot;
    /** Schema version the store was first opened with, null before the first open. */
    Long schemaVersion;

    private InMemoryStore() {
    }

    // ---------------------------------------------------------------- model metadata

    static ModelInfo info(Class<?> type) {
        synchronized (INFOS) {
            ModelInfo info = INFOS.get(type);
            if (info == null) {
                if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class) {
                    throw new IllegalArgumentException(type.getName() + " is not a RealmObject subclass.");
                }
                info = new ModelInfo(type);
                INFOS.put(type, info);
            }
            return info;
        }
    }

    static Kind kindOf(Class<?> t) {
        if (t == String.class) return Kind.STRING;
        if (t == int.class || t == long.class || t == short.class || t == byte.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class) return Kind.INTEGER;
        if (t == boolean.class || t == Boolean.class) return Kind.BOOLEAN;
        if (t == float.class || t == Float.class) return Kind.FLOAT;
        if (t == double.class || t == Double.class) return Kind.DOUBLE;
        if (Date.class.isAssignableFrom(t)) return Kind.DATE;
        if (t == byte[].class) return Kind.BINARY;
        if (RealmObject.class.isAssignableFrom(t)) return Kind.OBJECT;
        if (RealmList.class.isAssignableFrom(t)) return Kind.LIST;
        return Kind.OTHER;
    }

    static Object read(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read field '" + f.getName() + "'", e);
        }
    }

    static void write(Field f, Object row, Object value) {
        try {
            f.set(row, value);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot write field '" + f.getName() + "'", e);
        }
    }

    /** Primary key values are indexed by String, or by Long for any integer type. */
    static Object keyOf(Object pkValue) {
        if (pkValue instanceof Number && !(pkValue instanceof Float) && !(pkValue instanceof Double)) {
            return ((Number) pkValue).longValue();
        }
        return pkValue;
    }

    private Table table(Class<?> type) {
        Table t = tables.get(type);
        if (t == null) {
            t = new Table(info(type));
            tables.put(type, t);
        }
        return t;
    }

    Set<Class<?>> knownClasses() {
        return tables.keySet();
    }

    /** A copy of the class's rows in table order. Caller holds the store lock. */
    List<RealmObject> rows(Class<?> type) {
        Table t = tables.get(type);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.rows);
    }

    // ---------------------------------------------------------------- writes

    /**
     * copyToRealm (update false) or copyToRealmOrUpdate (update true). Returns the stored instance:
     * a new one built from the model's no-argument constructor, or, for an existing primary key when
     * updating, the stored instance with the source's values copied in. Linked objects are stored in
     * their own tables the same way. Caller holds the store lock.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copy(E source, boolean update, IdentityHashMap<Object, RealmObject> done) {
        if (source == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (source.store == this) {
            if (source.deleted) {
                throw new IllegalArgumentException("Only valid managed objects can be copied into Realm.");
            }
            return source;
        }
        RealmObject already = done.get(source);
        if (already != null) {
            return (E) already;
        }
        Class<?> type = source.getClass();
        Table table = table(type);
        ModelInfo info = table.info;
        RealmObject target = null;
        boolean created;
        if (info.primaryKey != null) {
            Object key = keyOf(read(info.primaryKey, source));
            RealmObject existing = table.byKey.get(key);
            if (existing != null && !update) {
                // Realm throws RealmPrimaryKeyConstraintException, a RealmException subclass, for
                // a duplicate key, but this stub throws a plain RealmException, so a catch of that
                // subclass does not see it; createObject with a key already stored ends here too.
                throw new RealmException("Primary key value already exists: " + key + " ('"
                        + type.getSimpleName() + "." + info.primaryKey.getName() + "')");
            }
            target = existing;
        } else if (update) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + type.getName());
        }
        created = target == null;
        if (created) {
            // The stored object is a plain instance of the model class with its values in its own
            // fields, whereas Realm hands back a generated proxy subclass that reads from the
            // database.
            target = newInstance(type);
        }
        done.put(source, target);
        for (Field f : info.fields) {
            Kind k = kindOf(f.getType());
            if (k != Kind.OBJECT && k != Kind.LIST) {
                write(f, target, detach(read(f, source)));
            }
        }
        if (created) {
            target.store = this;
            target.deleted = false;
            addRow(table, target);
        }
        for (Field f : info.fields) {
            Kind k = kindOf(f.getType());
            if (k == Kind.OBJECT) {
                RealmObject link = (RealmObject) read(f, source);
                write(f, target, link == null ? null : copy(link, update && hasPrimaryKey(link), done));
            } else if (k == Kind.LIST) {
                RealmList<Object> from = (RealmList<Object>) read(f, source);
                List<Object> elements = new ArrayList<>();
                if (from != null) {
                    for (Object e : new ArrayList<>(from)) {
                        elements.add(manageElement(e, update, done));
                    }
                }
                RealmList<Object> to = created ? null : (RealmList<Object>) read(f, target);
                if (to == null || to == from) {
                    to = new RealmList<>();
                }
                to.replaceContents(elements);
                to.store = this;
                write(f, target, to);
            }
        }
        version++;
        return (E) target;
    }

    /** copyFromRealm: a new unmanaged instance with the stored values; links and lists are copied the same way. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E unmanagedCopy(E source, IdentityHashMap<Object, RealmObject> done) {
        // No check is made that source is a valid managed object, so an unmanaged or deleted one
        // is copied as well; Realm's copyFromRealm throws IllegalArgumentException for either.
        RealmObject already = done.get(source);
        if (already != null) {
            return (E) already;
        }
        RealmObject target = newInstance(source.getClass());
        done.put(source, target);
        for (Field f : info(source.getClass()).fields) {
            Object v = read(f, source);
            Kind k = kindOf(f.getType());
            if (k == Kind.OBJECT) {
                v = v == null ? null : unmanagedCopy((RealmObject) v, done);
            } else if (k == Kind.LIST && v != null) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (RealmList<Object>) v) {
                    list.add(e instanceof RealmObject ? unmanagedCopy((RealmObject) e, done) : detach(e));
                }
                v = list;
            } else {
                v = detach(v);
            }
            write(f, target, v);
        }
        return (E) target;
    }

    private static boolean hasPrimaryKey(RealmObject o) {
        return info(o.getClass()).primaryKey != null;
    }

    /**
     * What a managed RealmList holds for element e: the stored copy of an object (updating the row
     * with the same primary key when upsert is true and the class has one), or e itself.
     */
    Object manageElement(Object e, boolean upsert, IdentityHashMap<Object, RealmObject> done) {
        if (e instanceof RealmObject) {
            RealmObject o = (RealmObject) e;
            return copy(o, upsert && hasPrimaryKey(o), done);
        }
        // Null is refused here for every element type, while Realm refuses it only in lists of
        // objects and in @Required value lists, and stores null in other value lists.
        if (e == null) {
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
        return detach(e);
    }

    /** Values are stored as their own copies where they are mutable. */
    private static Object detach(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        }
        return v;
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + type.getName()
                    + ": it needs a no-argument constructor.", e);
        }
    }

    private void addRow(Table table, RealmObject row) {
        table.rows.add(row);
        if (table.info.primaryKey != null) {
            table.byKey.put(keyOf(read(table.info.primaryKey, row)), row);
        }
    }

    /** createObject: a new stored row with the constructor's default values. */
    <E extends RealmObject> E create(Class<E> type, boolean withKey, Object keyValue) {
        ModelInfo info = info(type);
        if (withKey && info.primaryKey == null) {
            throw new RealmException("'" + type.getSimpleName() + "' does not have a primary key defined,"
                    + " use 'createObject(Class<E>)' instead.");
        }
        if (!withKey && info.primaryKey != null) {
            throw new RealmException("'" + type.getSimpleName() + "' has a primary key,"
                    + " use 'createObject(Class<E>, Object)' instead.");
        }
        @SuppressWarnings("unchecked")
        E fresh = (E) newInstance(type);
        if (withKey) {
            write(info.primaryKey, fresh, convertKey(info.primaryKey, keyValue));
        }
        return copy(fresh, false, new IdentityHashMap<>());
    }

    private static Object convertKey(Field f, Object value) {
        Class<?> t = f.getType();
        if (value == null) {
            if (t.isPrimitive()) {
                throw new IllegalArgumentException("Primary key field '" + f.getName() + "' cannot be null.");
            }
            return null;
        }
        Kind k = kindOf(t);
        if (k == Kind.STRING && value instanceof String) {
            return value;
        }
        if (k == Kind.INTEGER && value instanceof Number) {
            long n = ((Number) value).longValue();
            if (t == int.class || t == Integer.class) return (int) n;
            if (t == short.class || t == Short.class) return (short) n;
            if (t == byte.class || t == Byte.class) return (byte) n;
            return n;
        }
        if (k == Kind.INTEGER && value instanceof String) {
            return convertKey(f, Long.parseLong((String) value));
        }
        throw new IllegalArgumentException("Primary key value " + value + " does not match the type of field '"
                + f.getName() + "'.");
    }

    /**
     * Deletes the given stored objects. Each removal moves the table's last row into the freed slot,
     * so unsorted results keep table order as a file-backed Realm of this generation does. Lists and
     * links pointing at the deleted objects drop them. Caller holds the store lock.
     */
    void delete(Collection<? extends RealmObject> objects) {
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Class<?>, List<Integer>> byTable = new HashMap<>();
        for (RealmObject o : objects) {
            if (o == null || o.store != this || o.deleted || !gone.add(o)) {
                continue;
            }
            Table t = tables.get(o.getClass());
            int index = t == null ? -1 : indexOfIdentity(t.rows, o);
            if (index >= 0) {
                byTable.computeIfAbsent(o.getClass(), c -> new ArrayList<>()).add(index);
            }
        }
        for (Map.Entry<Class<?>, List<Integer>> e : byTable.entrySet()) {
            Table t = tables.get(e.getKey());
            List<Integer> indexes = e.getValue();
            indexes.sort(Collections.reverseOrder());
            for (int index : indexes) {
                RealmObject row = t.rows.get(index);
                int last = t.rows.size() - 1;
                t.rows.set(index, t.rows.get(last));
                t.rows.remove(last);
                if (t.info.primaryKey != null) {
                    t.byKey.remove(keyOf(read(t.info.primaryKey, row)));
                }
            }
        }
        for (RealmObject o : gone) {
            o.deleted = true;
        }
        unlink(gone);
        version++;
    }

    /** Removes every object of a class (Realm.delete(Class)). */
    void clear(Class<?> type) {
        Table t = tables.get(type);
        if (t == null || t.rows.isEmpty()) {
            return;
        }
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(t.rows);
        t.rows.clear();
        t.byKey.clear();
        for (RealmObject o : gone) {
            o.deleted = true;
        }
        unlink(gone);
        version++;
    }

    private static int indexOfIdentity(List<RealmObject> rows, RealmObject o) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void unlink(Set<RealmObject> gone) {
        if (gone.isEmpty()) {
            return;
        }
        for (Table t : tables.values()) {
            if (!t.info.hasLinks) {
                continue;
            }
            for (RealmObject row : t.rows) {
                for (Field f : t.info.fields) {
                    Kind k = kindOf(f.getType());
                    if (k == Kind.OBJECT) {
                        Object v = read(f, row);
                        if (v != null && gone.contains(v)) {
                            write(f, row, null);
                        }
                    } else if (k == Kind.LIST) {
                        RealmList<Object> list = (RealmList<Object>) read(f, row);
                        if (list != null) {
                            list.removeIdentities(gone);
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- transactions

    @SuppressWarnings("unchecked")
    Snapshot takeSnapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, Table> e : tables.entrySet()) {
            Table t = e.getValue();
            s.rows.put(e.getKey(), new ArrayList<>(t.rows));
            for (RealmObject row : t.rows) {
                Object[] values = new Object[t.info.fields.size()];
                for (int i = 0; i < values.length; i++) {
                    Object v = read(t.info.fields.get(i), row);
                    values[i] = v instanceof RealmList ? new ListState((RealmList<Object>) v) : detach(v);
                }
                s.values.put(row, values);
            }
        }
        return s;
    }

    /** Puts back the tables and every field value captured by takeSnapshot. */
    void restore(Snapshot s) {
        for (Table t : tables.values()) {
            for (RealmObject row : t.rows) {
                if (!s.values.containsKey(row)) {
                    row.deleted = true; // created inside the cancelled transaction
                }
            }
            t.rows.clear();
            t.byKey.clear();
        }
        for (Map.Entry<Class<?>, List<RealmObject>> e : s.rows.entrySet()) {
            Table t = table(e.getKey());
            for (RealmObject row : e.getValue()) {
                Object[] values = s.values.get(row);
                for (int i = 0; i < values.length; i++) {
                    Object v = values[i];
                    if (v instanceof ListState) {
                        ListState ls = (ListState) v;
                        ls.list.replaceContents(ls.elements);
                        v = ls.list;
                    }
                    write(t.info.fields.get(i), row, v);
                }
                row.store = this;
                row.deleted = false;
                addRow(t, row);
            }
        }
        version++;
    }
}
