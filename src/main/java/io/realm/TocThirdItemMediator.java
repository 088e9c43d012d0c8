/*
 * Routes Realm's class-generic operations for the one model in this module, TocThirdItem, to the
 * static methods of its generated proxy. These cover schema and column info, naming, instance
 * creation, copy or update, inserts, JSON import and detached copies. Each method first finds the
 * model class, either from the class argument or from the object, and compares it with
 * TocThirdItem.class. A match delegates to the proxy; anything else ends in the exception from
 * getMissingProxyClassException. The only shared state is the fixed model-class set, and instance
 * creation sets and clears BaseRealm's object context around the proxy constructor.
 */
package io.realm;

import android.util.JsonReader;

import com.zenterel.medilink.models.TocThirdItem;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@RealmModule
class TocThirdItemMediator extends RealmProxyMediator {

    /**
     * Fixed set of model classes this module covers, exactly one. It is built once in the static
     * block and wrapped unmodifiable, so callers of getModelClasses cannot change it.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        final Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(1);
        modelClasses.add(TocThirdItem.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new one-entry map on each call, holding the schema the TocThirdItem proxy expects.
        final Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(1);
        infoMap.put(TocThirdItem.class, com_zenterel_medilink_models_TocThirdItemRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Runs the base class check first; a class that passes it but is not TocThirdItem still
        // reaches the missing-proxy exception below.
        checkClass(clazz);

        if (clazz.equals(TocThirdItem.class)) {
            return com_zenterel_medilink_models_TocThirdItemRealmProxy.createColumnInfo(schemaInfo);
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(TocThirdItem.class)) {
            // A fixed string, not computed from clazz.
            return "TocThirdItem";
        }
        throw getMissingProxyClassException(clazz);
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The proxy is built with a no-argument constructor, so the realm, row, column info,
        // default-value flag and excluded fields reach it only through this object context, set
        // just before construction.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(TocThirdItem.class)) {
                return clazz.cast(new com_zenterel_medilink_models_TocThirdItemRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            // Cleared in finally so the values never outlive this call, even when checkClass or
            // the class test throws.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @SuppressWarnings({"cast", "unchecked"})
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // A managed object is an instance of the generated proxy, a subclass of the model, so
        // getSuperclass() gives TocThirdItem. An unmanaged TocThirdItem is used as it is, so both
        // paths resolve to the same class.
        Class<?> clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(TocThirdItem.class)) {
            return (E) clazz.cast(com_zenterel_medilink_models_TocThirdItemRealmProxy.copyOrUpdate(realm, (TocThirdItem) obj, update, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(TocThirdItem.class)) {
            com_zenterel_medilink_models_TocThirdItemRealmProxy.insert(realm, (TocThirdItem) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache is shared by the first insert and the rest, sized to the collection. An empty
        // collection skips the whole block: nothing is inserted and no exception is thrown.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // Later elements are not checked. For example, with three items the first is inserted
            // alone here and the remaining two go through the iterator overload.
            Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(TocThirdItem.class)) {
                com_zenterel_medilink_models_TocThirdItemRealmProxy.insert(realm, (TocThirdItem) object, cache);
                // rest of the iterator can be handled below
            } else {
                throw getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {
                if (clazz.equals(TocThirdItem.class)) {
                    // The iterator has already moved past the first element, so that element is
                    // not inserted again; a one-element collection never gets here.
                    com_zenterel_medilink_models_TocThirdItemRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // Same proxy-or-model class resolution as in copyOrUpdate.
        Class<?> clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(TocThirdItem.class)) {
            com_zenterel_medilink_models_TocThirdItemRealmProxy.insertOrUpdate(realm, (TocThirdItem) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Same shape as the collection insert: an empty collection does nothing, and the first
        // element picks the class and shares its cache with the rest.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(TocThirdItem.class)) {
                com_zenterel_medilink_models_TocThirdItemRealmProxy.insertOrUpdate(realm, (TocThirdItem) object, cache);
                // rest of the iterator can be handled below
            } else {
                throw getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {
                if (clazz.equals(TocThirdItem.class)) {
                    // Hands over the iterator already past the first element.
                    com_zenterel_medilink_models_TocThirdItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        checkClass(clazz);

        if (clazz.equals(TocThirdItem.class)) {
            // The update flag is passed through unchanged to the proxy.
            return clazz.cast(com_zenterel_medilink_models_TocThirdItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        throw getMissingProxyClassException(clazz);
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        checkClass(clazz);

        if (clazz.equals(TocThirdItem.class)) {
            return clazz.cast(com_zenterel_medilink_models_TocThirdItemRealmProxy.createUsingJsonStream(realm, reader));
        }
        throw getMissingProxyClassException(clazz);
    }

    @SuppressWarnings({"cast", "unchecked"})
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Always takes the superclass, so realmObject must be a proxy instance. An unmanaged
        // TocThirdItem resolves to its own superclass, fails the test and ends in the exception.
        Class<?> clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(TocThirdItem.class)) {
            // Starts at depth 0 for the top object, with maxDepth as the limit handed to the
            // proxy.
            return (E) clazz.cast(com_zenterel_medilink_models_TocThirdItemRealmProxy.createDetachedCopy((TocThirdItem) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public boolean transformerApplied() {
        // A constant true; Realm reads it to learn that its bytecode transformer was applied to
        // the model classes.
        return true;
    }
}
