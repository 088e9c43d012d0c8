// Helper of the in-memory Firestore stand-in (no class of this name in Firestore), written from this app's
// calls: turns Java values and model objects into stored document values and back (bean properties via
// getX/isX/setX and public fields), and orders/compares stored values the way Firestore orders types.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Values {

    private Values() {
    }

    // ---- Java value -> stored value ----

    /** Stored form of a document's top-level data: a map, a model object, or a bean. */
    static Map<String, Object> encodeDocument(Object data) {
        if (data == null) throw new IllegalArgumentException("Provided data must not be null.");
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: " + data.getClass().getName());
        }
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) encoded;
        return map;
    }

    /** Numbers become Long or Double, Date becomes Timestamp, lists/maps are copied, objects become maps. */
    static Object encode(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Timestamp
                || o instanceof DocumentReference) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Date) return new Timestamp((Date) o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object e : (Collection<?>) o) list.add(encode(e));
            return list;
        }
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) e.getKey(), encode(e.getValue()));
            }
            return map;
        }
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (o instanceof Number || o instanceof Character) {
            throw new IllegalArgumentException("Unsupported value type: " + o.getClass().getName());
        }
        // Firestore's mapper reads annotations such as @Exclude, @PropertyName and
        // @ServerTimestamp, but this encoder ignores them all. Any other object, such as a
        // GeoPoint or a Blob, also becomes a map of its getter and public-field properties here,
        // whereas Firestore stores those as value types of their own.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Method m : o.getClass().getMethods()) {
            String name = getterProperty(m);
            if (name != null && !map.containsKey(name)) map.put(name, encode(invoke(m, o)));
        }
        for (Field f : o.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || map.containsKey(f.getName())) continue;
            try {
                map.put(f.getName(), encode(f.get(o)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    /** Property named by a public getter (getX, or isX returning boolean), or null. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class
                || m.getReturnType() == void.class || m.isBridge()) {
            return null;
        }
        String n = m.getName();
        Class<?> r = m.getReturnType();
        if (n.startsWith("get") && n.length() > 3) return propertyName(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return propertyName(n.substring(2));
        }
        return null;
    }

    /** "Updated_date" -> "updated_date", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not call " + m.getName() + " on " + target.getClass().getName(), e);
        }
    }

    // ---- stored value -> Java object ----

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        return type.cast(convert(data, type, "document"));
    }

    private static Object convert(Object v, Type type, String path) {
        Class<?> raw = rawClass(type);
        if (v == null) return null;
        if (raw == Object.class) return v;
        if (raw == String.class) return check(v instanceof String, v, raw, path);
        if (raw == boolean.class || raw == Boolean.class) return check(v instanceof Boolean, v, raw, path);
        if (raw == int.class || raw == Integer.class) {
            check(v instanceof Long && (Long) v == ((Long) v).intValue(), v, raw, path);
            return ((Long) v).intValue();
        }
        if (raw == long.class || raw == Long.class) return check(v instanceof Long, v, raw, path);
        if (raw == double.class || raw == Double.class) return ((Number) check(v instanceof Number, v, raw, path)).doubleValue();
        if (raw == float.class || raw == Float.class) return ((Number) check(v instanceof Number, v, raw, path)).floatValue();
        if (raw == Timestamp.class) return check(v instanceof Timestamp, v, raw, path);
        if (raw == Date.class) return ((Timestamp) check(v instanceof Timestamp, v, raw, path)).toDate();
        if (raw == DocumentReference.class) return check(v instanceof DocumentReference, v, raw, path);
        if (raw.isEnum()) {
            check(v instanceof String, v, raw, path);
            for (Object c : raw.getEnumConstants()) if (((Enum<?>) c).name().equals(v)) return c;
            throw new RuntimeException("Could not find enum value of " + raw.getName() + " for value \"" + v + "\" (found in field '" + path + "')");
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            check(v instanceof List, v, raw, path);
            Type elem = typeArgument(type, 0);
            List<Object> out = new ArrayList<>();
            int i = 0;
            for (Object e : (List<?>) v) out.add(convert(e, elem, path + "." + i++));
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            check(v instanceof Map, v, raw, path);
            Type elem = typeArgument(type, 1);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), elem, path + "." + e.getKey()));
            }
            return out;
        }
        check(v instanceof Map, v, raw, path);
        return toBean((Map<?, ?>) v, raw, path);
    }

    private static Object check(boolean ok, Object v, Class<?> raw, String path) {
        if (!ok) {
            throw new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to "
                    + raw.getSimpleName() + " (found in field '" + path + "')");
        }
        return v;
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
        return Object.class;
    }

    private static Type typeArgument(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (args.length > i) return args[i];
        }
        return Object.class;
    }

    /** Fills a new instance through its setters (any visibility) or its fields named like its properties. */
    private static Object toBean(Map<?, ?> data, Class<?> type, String path) {
        Object bean;
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName(), e);
        }
        Map<String, Method> setters = new LinkedHashMap<>();
        Map<String, Field> fields = new LinkedHashMap<>();
        TreeSet<String> known = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Method m : type.getMethods()) if (getterProperty(m) != null) known.add(getterProperty(m));
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String n = m.getName();
                if (n.startsWith("set") && n.length() > 3 && m.getParameterCount() == 1
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                    setters.putIfAbsent(propertyName(n.substring(3)).toLowerCase(), m);
                }
            }
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                if (Modifier.isPublic(mod) || known.contains(f.getName())) fields.putIfAbsent(f.getName().toLowerCase(), f);
            }
        }
        // Annotations are not read here either, so an @PropertyName name or an @DocumentId field
        // that Firestore would fill is not honored.
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String key = ((String) e.getKey()).toLowerCase();
            String fieldPath = path.equals("document") ? (String) e.getKey() : path + "." + e.getKey();
            Method setter = setters.get(key);
            Field field = fields.get(key);
            if (setter != null) {
                Object v = convert(e.getValue(), setter.getGenericParameterTypes()[0], fieldPath);
                if (v != null || !setter.getParameterTypes()[0].isPrimitive()) invoke(setter, bean, v);
            } else if (field != null) {
                Object v = convert(e.getValue(), field.getGenericType(), fieldPath);
                if (v == null && field.getType().isPrimitive()) continue;
                try {
                    field.setAccessible(true);
                    field.set(bean, v);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }
            // Like Firestore, a stored field with no matching property is left out.
        }
        return bean;
    }

    // ---- reading fields ----

    /** Value at a dotted field path, or MISSING when some segment is absent. */
    static final Object MISSING = new Object();

    static Object field(Map<String, Object> data, String path) {
        Object cur = data;
        for (String seg : path.split("\\.", -1)) {
            if (!(cur instanceof Map) || !((Map<?, ?>) cur).containsKey(seg)) return MISSING;
            cur = ((Map<?, ?>) cur).get(seg);
        }
        return cur;
    }

    /** Copy of data with the value at the dotted path replaced (or removed when value is MISSING). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> withField(Map<String, Object> data, String path, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(data);
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == MISSING) copy.remove(path); else copy.put(path, value);
            return copy;
        }
        String head = path.substring(0, dot);
        Object child = copy.get(head);
        Map<String, Object> childMap = child instanceof Map ? (Map<String, Object>) child : new LinkedHashMap<>();
        copy.put(head, withField(childMap, path.substring(dot + 1), value));
        return copy;
    }

    // ---- ordering ----

    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 8;
        // Ranks 5 and 7 are where Firestore places bytes and geopoints. No value gets those ranks
        // here, and every value not listed above ranks as a map.
        return 9;
    }

    /** Firestore's order: null < booleans < numbers < timestamps < strings < references < arrays < maps. */
    static int compare(Object a, Object b) {
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return compareStrings((String) a, (String) b);
            case 6:
                return comparePaths(((DocumentReference) a).getPath(), ((DocumentReference) b).getPath());
            case 8: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                Iterator<String> ka = new TreeSet<>(keys(a)).iterator(), kb = new TreeSet<>(keys(b)).iterator();
                while (ka.hasNext() && kb.hasNext()) {
                    String x = ka.next(), y = kb.next();
                    int c = compareStrings(x, y);
                    if (c == 0) c = compare(((Map<?, ?>) a).get(x), ((Map<?, ?>) b).get(y));
                    if (c != 0) return c;
                }
                return Boolean.compare(ka.hasNext(), kb.hasNext());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> keys(Object map) {
        return ((Map<String, ?>) map).keySet();
    }

    private static int compareNumbers(Number a, Number b) {
        if (a instanceof Long && b instanceof Long) return Long.compare(a.longValue(), b.longValue());
        double x = a.doubleValue(), y = b.doubleValue();
        if (Double.isNaN(x) || Double.isNaN(y)) return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
        return Double.compare(x == 0.0 ? 0.0 : x, y == 0.0 ? 0.0 : y);
    }

    /** By code point, which is the UTF-8 byte order Firestore sorts strings in. */
    static int compareStrings(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i), cb = b.codePointAt(j);
            if (ca != cb) return Integer.compare(ca, cb);
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Boolean.compare(i < a.length(), j < b.length());
    }

    static int comparePaths(String a, String b) {
        String[] sa = a.split("/"), sb = b.split("/");
        for (int i = 0; i < Math.min(sa.length, sb.length); i++) {
            int c = compareStrings(sa[i], sb[i]);
            if (c != 0) return c;
        }
        return Integer.compare(sa.length, sb.length);
    }
}
