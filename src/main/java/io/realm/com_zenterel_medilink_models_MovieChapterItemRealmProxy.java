/*
 * Maps a MovieChapterItem onto one stored row of a Realm table, so its accessors read and write
 * that row through column indices that the nested column-info class looks up by name in the live
 * schema. Static helpers turn JSON objects and streams into stored objects, copy or merge
 * unmanaged objects by their chapter_id primary key, write rows in bulk through native table
 * calls, and copy stored objects back out to plain ones up to a depth limit. A proxy is built only
 * after its Realm, row and column info sit in the thread-local object context. list_tab elements
 * go to the matching MovieCategoryItem helper with the same cache map.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zenterel.medilink.models.MovieCategoryItem;
import com.zenterel.medilink.models.MovieChapterItem;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass of the model, so a stored row can be handed out wherever a MovieChapterItem is
 * expected; the realmGet$/realmSet$ methods here replace the model's plain field access with reads
 * and writes on the row.
 */
public class com_zenterel_medilink_models_MovieChapterItemRealmProxy extends MovieChapterItem
        implements RealmObjectProxy, com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface {

    /**
     * Holds the column position of each of the nine persisted fields. Positions are resolved by
     * property name from the schema of "MovieChapterItem" at construction, so accessors never
     * depend on the order in which the columns sit in the table.
     */
    static final class MovieChapterItemColumnInfo extends ColumnInfo {
        long chapter_idIndex;
        long course_idIndex;
        long chapter_titleIndex;
        long display_orderIndex;
        long has_categoryIndex;
        long video_time_secIndex;
        long video_numberIndex;
        long list_tabIndex;
        long pdf_filesIndex;

        MovieChapterItemColumnInfo(OsSchemaInfo schemaInfo) {
            // The 9 sizes the base for nine columns and must match both the number of
            // addColumnDetails calls below and the property count given to the schema builder in
            // createExpectedObjectSchemaInfo.
            super(9);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("MovieChapterItem");
            // Each call passes the Java field name and the stored column name, identical here, and
            // returns the index of that column in the table described by objectSchemaInfo.
            this.chapter_idIndex = addColumnDetails("chapter_id", "chapter_id", objectSchemaInfo);
            this.course_idIndex = addColumnDetails("course_id", "course_id", objectSchemaInfo);
            this.chapter_titleIndex = addColumnDetails("chapter_title", "chapter_title", objectSchemaInfo);
            this.display_orderIndex = addColumnDetails("display_order", "display_order", objectSchemaInfo);
            this.has_categoryIndex = addColumnDetails("has_category", "has_category", objectSchemaInfo);
            this.video_time_secIndex = addColumnDetails("video_time_sec", "video_time_sec", objectSchemaInfo);
            this.video_numberIndex = addColumnDetails("video_number", "video_number", objectSchemaInfo);
            this.list_tabIndex = addColumnDetails("list_tab", "list_tab", objectSchemaInfo);
            this.pdf_filesIndex = addColumnDetails("pdf_files", "pdf_files", objectSchemaInfo);
        }

        /**
         * The base constructor copies its own state with the requested mutability; copy(src, this)
         * then carries over the nine indices, which would otherwise all stay 0 and point every
         * accessor at the first column.
         */
        MovieChapterItemColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Produces a duplicate of this info with the requested mutability by way of the copy
         * constructor.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new MovieChapterItemColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both arguments must be this nested type; column info for any other model class fails
            // the cast with a ClassCastException.
            final MovieChapterItemColumnInfo src = (MovieChapterItemColumnInfo) rawSrc;
            final MovieChapterItemColumnInfo dst = (MovieChapterItemColumnInfo) rawDst;
            dst.chapter_idIndex = src.chapter_idIndex;
            dst.course_idIndex = src.course_idIndex;
            dst.chapter_titleIndex = src.chapter_titleIndex;
            dst.display_orderIndex = src.display_orderIndex;
            dst.has_categoryIndex = src.has_categoryIndex;
            dst.video_time_secIndex = src.video_time_secIndex;
            dst.video_numberIndex = src.video_numberIndex;
            dst.list_tabIndex = src.list_tabIndex;
            dst.pdf_filesIndex = src.pdf_filesIndex;
        }
    }

    /**
     * Built once when the class loads and handed out by getExpectedObjectSchemaInfo; it describes
     * the table layout this proxy expects to find.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set only in realm$injectObjectContext, from the column info placed in the object context by
     * whoever constructs the proxy.
     */
    private MovieChapterItemColumnInfo columnInfo;
    /**
     * Null until realm$injectObjectContext runs; afterwards it ties this proxy to its Realm and
     * row, and every accessor goes through it.
     */
    private ProxyState<MovieChapterItem> proxyState;
    /**
     * Wrapper around the stored link list, created on the first realmGet$list_tab call and reused
     * after that.
     */
    private RealmList<MovieCategoryItem> list_tabRealmList;

    com_zenterel_medilink_models_MovieChapterItemRealmProxy() {
        // proxyState is dereferenced here, so realm$injectObjectContext must already have filled
        // it; marking construction finished moves the setters from the default-value path to the
        // normal write path.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // A second call leaves the first injection in place, so the proxy keeps the Realm and row
        // it was built for.
        if (this.proxyState != null) {
            return;
        }
        // The context is thread-local; copyOrUpdate and createOrUpdateUsingJsonObject set it just
        // before calling the constructor and clear it in a finally block, so the values read here
        // belong to that construction.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (MovieChapterItemColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<MovieChapterItem>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Whether values assigned during construction reach the row, and which fields are skipped,
        // both come from the context; the setters consult them while isUnderConstruction is true.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    public String realmGet$chapter_id() {
        // Checks that the owning Realm is still usable before the row is read; the same check
        // opens every accessor below.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.chapter_idIndex);
    }

    /**
     * chapter_id is the primary key; its value is fixed only when the row is created, through
     * createObjectInternal or createRowWithPrimaryKey, so assignments while the proxy is being
     * built are dropped.
     */
    public void realmSet$chapter_id(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        // Primary key fields are not allowed to changed for managed RealmObjects.
        proxyState.getRealm$realm().checkIfValid();
        // Once the proxy is built, any call reaches this throw, including one carrying the same
        // value the row already holds.
        throw new RealmException("Primary key field 'chapter_id' cannot be changed after object was created.");
    }

    @SuppressWarnings("cast")
    public String realmGet$course_id() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.course_idIndex);
    }

    public void realmSet$course_id(String value) {
        // During construction the value is written only when the context accepts default values;
        // the final true in the table calls marks the write as a default value.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // The column is nullable, so null is stored as a real null in the row.
            if (value == null) {
                row.getTable().setNull(columnInfo.course_idIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.course_idIndex, row.getIndex(), value, true);
            }
            return;
        }

        // After construction the row is written directly, following the usual validity check.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.course_idIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.course_idIndex, value);
        }
    }

    @SuppressWarnings("cast")
    public String realmGet$chapter_title() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.chapter_titleIndex);
    }

    /**
     * Same two-path scheme as realmSet$course_id: a default-value write during construction, a
     * direct nullable write afterwards.
     */
    public void realmSet$chapter_title(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.chapter_titleIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.chapter_titleIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.chapter_titleIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.chapter_titleIndex, value);
        }
    }

    public int realmGet$display_order() {
        proxyState.getRealm$realm().checkIfValid();
        // The column holds a long; it is narrowed to int to match the field type.
        return (int) proxyState.getRow$realm().getLong(columnInfo.display_orderIndex);
    }

    /**
     * Non-nullable integer column, so there is no null branch; construction-time writes follow the
     * same default-value rule as the string setters.
     */
    public void realmSet$display_order(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.display_orderIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.display_orderIndex, value);
    }

    public boolean realmGet$has_category() {
        proxyState.getRealm$realm().checkIfValid();
        // Non-nullable boolean column read directly from the row.
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.has_categoryIndex);
    }

    /**
     * Same construction and direct-write paths as the integer setters, against a boolean column.
     */
    public void realmSet$has_category(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.has_categoryIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.has_categoryIndex, value);
    }

    public int realmGet$video_time_sec() {
        proxyState.getRealm$realm().checkIfValid();
        // Read as a long and narrowed to int, like display_order.
        return (int) proxyState.getRow$realm().getLong(columnInfo.video_time_secIndex);
    }

    /**
     * Same pattern as realmSet$display_order, writing the video_time_sec column.
     */
    public void realmSet$video_time_sec(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.video_time_secIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.video_time_secIndex, value);
    }

    public int realmGet$video_number() {
        proxyState.getRealm$realm().checkIfValid();
        // Same read as realmGet$display_order against the video_number column.
        return (int) proxyState.getRow$realm().getLong(columnInfo.video_numberIndex);
    }

    /**
     * Same pattern as realmSet$display_order, writing the video_number column.
     */
    public void realmSet$video_number(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.video_numberIndex, row.getIndex(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.video_numberIndex, value);
    }

    /**
     * Returns a live list backed by the row's link column, so changes made through it are changes
     * to the stored links.
     */
    public RealmList<MovieCategoryItem> realmGet$list_tab() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (list_tabRealmList != null) {
            // Returning the cached wrapper means repeated calls give the same RealmList instance.
            return list_tabRealmList;
        } else {
            // getModelList returns the native list of links held in this row's list_tab column.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.list_tabIndex);
            list_tabRealmList = new RealmList<MovieCategoryItem>(MovieCategoryItem.class, osList, proxyState.getRealm$realm());
            return list_tabRealmList;
        }
    }

    /**
     * Replaces the stored links with the elements of value, in order; a null value leaves the
     * stored list empty.
     */
    public void realmSet$list_tab(RealmList<MovieCategoryItem> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // The JSON path adds list_tab to the excluded fields when the JSON carries that key,
            // so the list is filled from the JSON afterwards instead of from a default value here.
            if (proxyState.getExcludeFields$realm().contains("list_tab")) {
                return;
            }
            // An unmanaged list cannot be linked as it is: it is rebuilt so that each unmanaged
            // element is first copied into the Realm, while null and already stored elements are
            // kept unchanged.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<MovieCategoryItem> original = value;
                value = new RealmList<MovieCategoryItem>();
                for (MovieCategoryItem item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        // Construction-time calls that got past the checks above also fall through to here and
        // write the links the same way as later calls.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.list_tabIndex);
        // For lists of equal lengths, set each element directly.
        if (value != null && value.size() == osList.size()) {
            // With matching sizes each slot is overwritten in place; for example three stored
            // links and a three-element value give three setRow calls and no removal.
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                // Each element must be a usable stored object of this Realm before its row index
                // can be linked; checkValidObject rejects anything else.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        } else {
            // Sizes differ or value is null: the stored list is emptied first, then filled by
            // appending; two stored links and a one-element value end as just that one link.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        }
    }

    @SuppressWarnings("cast")
    public String realmGet$pdf_files() {
        // Nullable string column, read like chapter_title.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.pdf_filesIndex);
    }

    /**
     * Same two-path scheme as realmSet$course_id, writing the pdf_files column.
     */
    public void realmSet$pdf_files(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.pdf_filesIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.pdf_filesIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.pdf_filesIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.pdf_filesIndex, value);
        }
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The builder gets the class name, 9 persisted properties and 0 computed ones; these
        // counts must stay in step with the calls below and with the column-info constructor.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("MovieChapterItem", 9, 0);
        // The three flags after the type are primary key, indexed and required: chapter_id is the
        // indexed primary key and may still be null, since it is not required.
        builder.addPersistedProperty("chapter_id", RealmFieldType.STRING, true, true, false);
        builder.addPersistedProperty("course_id", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("chapter_title", RealmFieldType.STRING, false, false, false);
        // The integer and boolean properties are required, which is why both JSON readers reject
        // null for them.
        builder.addPersistedProperty("display_order", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("has_category", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("video_time_sec", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("video_number", RealmFieldType.INTEGER, false, false, true);
        // A list of links to rows of the MovieCategoryItem table.
        builder.addPersistedLinkProperty("list_tab", RealmFieldType.LIST, "MovieCategoryItem");
        builder.addPersistedProperty("pdf_files", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves the column indices against the given schema; the static helpers later fetch the
     * result through realm.getSchema().
     */
    public static MovieChapterItemColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MovieChapterItemColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "MovieChapterItem";
    }

    /**
     * Holds the stored class name as a compile-time constant, matching getSimpleClassName.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "MovieChapterItem";
    }

    /**
     * Builds one object from a JSON object or, when update is true, merges it into the row with
     * the same key; keys absent from the JSON leave those columns as they are. For example
     * {"chapter_id":"c1","display_order":2} with update true and a stored row "c1" changes only
     * display_order.
     */
    public static MovieChapterItem createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        final List<String> excludeFields = new ArrayList<String>(1);
        // Excluding list_tab when the key is present keeps object creation from writing a default
        // list that the JSON would replace anyway.
        if (json.has("list_tab")) {
            excludeFields.add("list_tab");
        }
        MovieChapterItem obj = null;
        if (update) {
            Table table = realm.getTable(MovieChapterItem.class);
            long pkColumnIndex = ((MovieChapterItemColumnInfo) realm.getSchema().getColumnInfo(MovieChapterItem.class)).chapter_idIndex;
            long rowIndex = Table.NO_MATCH;
            // A JSON null key looks for the row whose primary key is null; otherwise the key is
            // matched as a string.
            if (json.isNull("chapter_id")) {
                rowIndex = table.findFirstNull(pkColumnIndex);
            } else {
                rowIndex = table.findFirstString(pkColumnIndex,
                                 json.getString("chapter_id"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The context carries the found row and column info; false rejects default
                    // values so constructing the proxy cannot overwrite stored columns, and no
                    // field is excluded.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(MovieChapterItem.class), false, Collections.<String> emptyList());
                    obj = new io.realm.com_zenterel_medilink_models_MovieChapterItemRealmProxy();
                } finally {
                    // Clearing in finally keeps this row from being picked up by the next proxy
                    // built on this thread, even when construction throws.
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row had the key; a missing chapter_id key is an error
        // here, while an explicit null key is allowed.
        if (obj == null) {
            if (!json.has("chapter_id")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'chapter_id'.");
            }
            if (json.isNull("chapter_id")) {
                // The true lets default values from construction be written to the new row, except
                // for the fields listed in excludeFields.
                obj = realm.createObjectInternal(MovieChapterItem.class, null, true, excludeFields);
            } else {
                obj = realm.createObjectInternal(MovieChapterItem.class, json.getString("chapter_id"), true, excludeFields);
            }
        }
        final com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface objProxy = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) obj;
        // Each field is set only when its key is present; a JSON null clears the nullable string
        // columns.
        if (json.has("course_id")) {
            if (json.isNull("course_id")) {
                objProxy.realmSet$course_id(null);
            } else {
                objProxy.realmSet$course_id((String) json.getString("course_id"));
            }
        }
        if (json.has("chapter_title")) {
            if (json.isNull("chapter_title")) {
                objProxy.realmSet$chapter_title(null);
            } else {
                objProxy.realmSet$chapter_title((String) json.getString("chapter_title"));
            }
        }
        if (json.has("display_order")) {
            if (json.isNull("display_order")) {
                // The required numeric and boolean columns cannot hold null, so a JSON null for
                // them throws instead of being written.
                throw new IllegalArgumentException("Trying to set non-nullable field 'display_order' to null.");
            } else {
                objProxy.realmSet$display_order((int) json.getInt("display_order"));
            }
        }
        if (json.has("has_category")) {
            if (json.isNull("has_category")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'has_category' to null.");
            } else {
                objProxy.realmSet$has_category((boolean) json.getBoolean("has_category"));
            }
        }
        if (json.has("video_time_sec")) {
            if (json.isNull("video_time_sec")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'video_time_sec' to null.");
            } else {
                objProxy.realmSet$video_time_sec((int) json.getInt("video_time_sec"));
            }
        }
        if (json.has("video_number")) {
            if (json.isNull("video_number")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'video_number' to null.");
            } else {
                objProxy.realmSet$video_number((int) json.getInt("video_number"));
            }
        }
        // A JSON null empties the stored list through realmSet$list_tab.
        if (json.has("list_tab")) {
            if (json.isNull("list_tab")) {
                objProxy.realmSet$list_tab(null);
            } else {
                // Clearing first makes the stored list mirror the JSON array exactly, in its
                // order.
                objProxy.realmGet$list_tab().clear();
                JSONArray array = json.getJSONArray("list_tab");
                for (int i = 0; i < array.length(); i++) {
                    // Each element is built or merged by the MovieCategoryItem helper with the
                    // same update flag, then appended.
                    MovieCategoryItem item = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$list_tab().add(item);
                }
            }
        }
        if (json.has("pdf_files")) {
            if (json.isNull("pdf_files")) {
                objProxy.realmSet$pdf_files(null);
            } else {
                objProxy.realmSet$pdf_files((String) json.getString("pdf_files"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a plain unmanaged MovieChapterItem, then copies
     * it into the Realm as a new object; there is no merge with an existing row.
     */
    @SuppressWarnings("cast")
    public static MovieChapterItem createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        // Set for a null key as well, so only a missing chapter_id key fails, and only after the
        // whole object has been read.
        boolean jsonHasPrimaryKey = false;
        // A plain object, so the setters below store into its fields rather than into a row.
        final MovieChapterItem obj = new MovieChapterItem();
        final com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface objProxy = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("chapter_id")) {
                // peek tells a JSON null apart from a value; a null token is consumed with
                // skipValue so the reader moves on to the next name.
                if (reader.peek() != JsonToken.NULL) {
                    jsonHasPrimaryKey = true;
                    objProxy.realmSet$chapter_id((String) reader.nextString());
                } else {
                    jsonHasPrimaryKey = true;
                    reader.skipValue();
                    objProxy.realmSet$chapter_id(null);
                }
            } else if (name.equals("course_id")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$course_id((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$course_id(null);
                }
            } else if (name.equals("chapter_title")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$chapter_title((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$chapter_title(null);
                }
            } else if (name.equals("display_order")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$display_order((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    // Required column: a null value ends parsing with an exception instead of
                    // being stored.
                    throw new IllegalArgumentException("Trying to set non-nullable field 'display_order' to null.");
                }
            } else if (name.equals("has_category")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$has_category((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'has_category' to null.");
                }
            } else if (name.equals("video_time_sec")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$video_time_sec((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'video_time_sec' to null.");
                }
            } else if (name.equals("video_number")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$video_number((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'video_number' to null.");
                }
            } else if (name.equals("list_tab")) {
                if (reader.peek() != JsonToken.NULL) {
                    // A fresh list is set first, and each array element is parsed by the
                    // MovieCategoryItem stream reader and appended in order.
                    objProxy.realmSet$list_tab(new RealmList<MovieCategoryItem>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        MovieCategoryItem item = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$list_tab().add(item);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                    objProxy.realmSet$list_tab(null);
                }
            } else if (name.equals("pdf_files")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$pdf_files((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$pdf_files(null);
                }
            } else {
                // Names that match no field are skipped together with their values.
                reader.skipValue();
            }
        }
        reader.endObject();
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'chapter_id'.");
        }
        // copyToRealm stores the object and what it references as new rows and returns the stored
        // version.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a stored MovieChapterItem for object: the object itself if it already lives in this
     * Realm file, an earlier result from cache, the existing row with the same chapter_id merged
     * with the object's fields when update is true, or otherwise a fresh copy.
     */
    public static MovieChapterItem copyOrUpdate(Realm realm, MovieChapterItem object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = cachedRealmObject.realmGet$proxyState().getRealm$realm();
                // A stored object from another thread is refused before any other check.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same file on the same thread: nothing to copy, since the object is already
                // stored here.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object to the stored object made for it, so an object reached
        // twice through list links is handled once.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (MovieChapterItem) cachedRealmObject;
        } else {
            MovieChapterItem realmObject = null;
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(MovieChapterItem.class);
                long pkColumnIndex = ((MovieChapterItemColumnInfo) realm.getSchema().getColumnInfo(MovieChapterItem.class)).chapter_idIndex;
                String value = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_id();
                long rowIndex = Table.NO_MATCH;
                if (value == null) {
                    rowIndex = table.findFirstNull(pkColumnIndex);
                } else {
                    rowIndex = table.findFirstString(pkColumnIndex, value);
                }
                // No row with this key: fall back to copy, which creates one.
                if (rowIndex == Table.NO_MATCH) {
                    canUpdate = false;
                } else {
                    try {
                        // The found row is wrapped in a proxy through the object context with
                        // default values rejected, so building the proxy leaves the row's columns
                        // untouched.
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(MovieChapterItem.class), false, Collections.<String> emptyList());
                        realmObject = new io.realm.com_zenterel_medilink_models_MovieChapterItemRealmProxy();
                        // Cached before update runs, so any later lookup of this source object in
                        // the same operation finds this proxy.
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                }
            }
            return (canUpdate) ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row keyed by the object's chapter_id and copies every other field into it,
     * list elements included; a source already in the cache returns its earlier result.
     */
    public static MovieChapterItem copy(Realm realm, MovieChapterItem newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (MovieChapterItem) cachedRealmObject;
        } else {
            // Default values are rejected.
            MovieChapterItem realmObject = realm.createObjectInternal(MovieChapterItem.class, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) newObject).realmGet$chapter_id(), false, Collections.<String>emptyList());
            // Cached before the fields are copied, so list elements that lead back to this source
            // object link to the new row instead of starting another copy.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface realmObjectSource = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) newObject;
            com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface realmObjectCopy = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) realmObject;

            realmObjectCopy.realmSet$course_id(realmObjectSource.realmGet$course_id());
            realmObjectCopy.realmSet$chapter_title(realmObjectSource.realmGet$chapter_title());
            realmObjectCopy.realmSet$display_order(realmObjectSource.realmGet$display_order());
            realmObjectCopy.realmSet$has_category(realmObjectSource.realmGet$has_category());
            realmObjectCopy.realmSet$video_time_sec(realmObjectSource.realmGet$video_time_sec());
            realmObjectCopy.realmSet$video_number(realmObjectSource.realmGet$video_number());

            // A null source list leaves the new row's list as created; otherwise it is cleared and
            // refilled in source order.
            RealmList<MovieCategoryItem> list_tabList = realmObjectSource.realmGet$list_tab();
            if (list_tabList != null) {
                RealmList<MovieCategoryItem> list_tabRealmList = realmObjectCopy.realmGet$list_tab();
                list_tabRealmList.clear();
                for (int i = 0; i < list_tabList.size(); i++) {
                    MovieCategoryItem list_tabItem = list_tabList.get(i);
                    // Elements already copied in this operation are reused; the rest go through
                    // copyOrUpdate with the caller's update flag.
                    MovieCategoryItem cachelist_tab = (MovieCategoryItem) cache.get(list_tabItem);
                    if (cachelist_tab != null) {
                        list_tabRealmList.add(cachelist_tab);
                    } else {
                        list_tabRealmList.add(com_zenterel_medilink_models_MovieCategoryItemRealmProxy.copyOrUpdate(realm, list_tabItem, update, cache));
                    }
                }
            }

            realmObjectCopy.realmSet$pdf_files(realmObjectSource.realmGet$pdf_files());
            return realmObject;
        }
    }

    /**
     * Writes one object straight into the table and returns its row index, without creating a
     * proxy. An object already stored in this Realm file is not written again; its existing row
     * index is returned.
     */
    public static long insert(Realm realm, MovieChapterItem object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(MovieChapterItem.class);
        long tableNativePtr = table.getNativePtr();
        MovieChapterItemColumnInfo columnInfo = (MovieChapterItemColumnInfo) realm.getSchema().getColumnInfo(MovieChapterItem.class);
        long pkColumnIndex = columnInfo.chapter_idIndex;
        String primaryKeyValue = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_id();
        long rowIndex = Table.NO_MATCH;
        // The primary key is looked up as null or as a string, matching how the column may hold
        // either.
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
        }
        // A new row is created with the key; a key already in use is handed to
        // throwDuplicatePrimaryKeyException instead of being reused.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before the list is processed, so later lookups of this object in the same cache
        // get this row.
        cache.put(object, rowIndex);
        String realmGet$course_id = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$course_id();
        // Null strings are skipped rather than written; the new row keeps the value it was created
        // with.
        if (realmGet$course_id != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.course_idIndex, rowIndex, realmGet$course_id, false);
        }
        String realmGet$chapter_title = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_title();
        if (realmGet$chapter_title != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.chapter_titleIndex, rowIndex, realmGet$chapter_title, false);
        }
        // Integer and boolean columns are written unconditionally, since the fields cannot be
        // null.
        Table.nativeSetLong(tableNativePtr, columnInfo.display_orderIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$display_order(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.has_categoryIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$has_category(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.video_time_secIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_time_sec(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.video_numberIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_number(), false);

        RealmList<MovieCategoryItem> realmGet$list_tab = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$list_tab();
        // A null list writes no links; otherwise each element's row index, taken from the cache or
        // from inserting it now, is appended in order.
        if (realmGet$list_tab != null) {
            OsList list_tabOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.list_tabIndex);
            for (MovieCategoryItem list_tabItem : realmGet$list_tab) {
                Long cacheItemIndexlist_tab = cache.get(list_tabItem);
                if (cacheItemIndexlist_tab == null) {
                    cacheItemIndexlist_tab = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.insert(realm, list_tabItem, cache);
                }
                list_tabOsList.addRow(cacheItemIndexlist_tab);
            }
        }

        String realmGet$pdf_files = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$pdf_files();
        if (realmGet$pdf_files != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pdf_filesIndex, rowIndex, realmGet$pdf_files, false);
        }
        return rowIndex;
    }

    /**
     * Inserts many objects, fetching the table, its native pointer and column info once for the
     * whole batch. Objects already in cache are skipped, so an object appearing twice in the
     * iterator is written once; the per-object steps match the single-object insert.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(MovieChapterItem.class);
        long tableNativePtr = table.getNativePtr();
        MovieChapterItemColumnInfo columnInfo = (MovieChapterItemColumnInfo) realm.getSchema().getColumnInfo(MovieChapterItem.class);
        long pkColumnIndex = columnInfo.chapter_idIndex;
        MovieChapterItem object = null;
        while (objects.hasNext()) {
            object = (MovieChapterItem) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    // Objects already stored in this Realm file are only recorded in the cache
                    // with their existing row index.
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                String primaryKeyValue = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_id();
                long rowIndex = Table.NO_MATCH;
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
                } else {
                    // As in the single-object insert, a key already in the table is handed to
                    // throwDuplicatePrimaryKeyException.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$course_id = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$course_id();
                if (realmGet$course_id != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.course_idIndex, rowIndex, realmGet$course_id, false);
                }
                String realmGet$chapter_title = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_title();
                if (realmGet$chapter_title != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.chapter_titleIndex, rowIndex, realmGet$chapter_title, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.display_orderIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$display_order(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.has_categoryIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$has_category(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.video_time_secIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_time_sec(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.video_numberIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_number(), false);

                RealmList<MovieCategoryItem> realmGet$list_tab = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$list_tab();
                if (realmGet$list_tab != null) {
                    OsList list_tabOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.list_tabIndex);
                    for (MovieCategoryItem list_tabItem : realmGet$list_tab) {
                        Long cacheItemIndexlist_tab = cache.get(list_tabItem);
                        if (cacheItemIndexlist_tab == null) {
                            cacheItemIndexlist_tab = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.insert(realm, list_tabItem, cache);
                        }
                        list_tabOsList.addRow(cacheItemIndexlist_tab);
                    }
                }

                String realmGet$pdf_files = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$pdf_files();
                if (realmGet$pdf_files != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pdf_filesIndex, rowIndex, realmGet$pdf_files, false);
                }
            }
        }
    }

    /**
     * Like insert, but a row that already has the key is overwritten instead of rejected, and
     * every column is written, so a null string clears the stored value and a null list empties
     * the stored links.
     */
    public static long insertOrUpdate(Realm realm, MovieChapterItem object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(MovieChapterItem.class);
        long tableNativePtr = table.getNativePtr();
        MovieChapterItemColumnInfo columnInfo = (MovieChapterItemColumnInfo) realm.getSchema().getColumnInfo(MovieChapterItem.class);
        long pkColumnIndex = columnInfo.chapter_idIndex;
        String primaryKeyValue = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_id();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
        }
        // Only a missing key creates a row; otherwise the existing row index is reused as it is.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        String realmGet$course_id = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$course_id();
        if (realmGet$course_id != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.course_idIndex, rowIndex, realmGet$course_id, false);
        } else {
            // Writing null explicitly clears a value left in the row by an earlier write.
            Table.nativeSetNull(tableNativePtr, columnInfo.course_idIndex, rowIndex, false);
        }
        String realmGet$chapter_title = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_title();
        if (realmGet$chapter_title != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.chapter_titleIndex, rowIndex, realmGet$chapter_title, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.chapter_titleIndex, rowIndex, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.display_orderIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$display_order(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.has_categoryIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$has_category(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.video_time_secIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_time_sec(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.video_numberIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_number(), false);

        // Wraps the row's stored links so they can be compared with the object's list and
        // rewritten.
        OsList list_tabOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.list_tabIndex);
        RealmList<MovieCategoryItem> realmGet$list_tab = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$list_tab();
        // Equal sizes are rewritten slot by slot with setRow; for example stored [A, B] and new
        // [C, D] give two setRow calls and no removal.
        if (realmGet$list_tab != null && realmGet$list_tab.size() == list_tabOsList.size()) {
            // For lists of equal lengths, set each element directly.
            int objects = realmGet$list_tab.size();
            for (int i = 0; i < objects; i++) {
                MovieCategoryItem list_tabItem = realmGet$list_tab.get(i);
                Long cacheItemIndexlist_tab = cache.get(list_tabItem);
                if (cacheItemIndexlist_tab == null) {
                    // Elements not yet written in this operation are inserted or updated by the
                    // MovieCategoryItem helper, which returns their row index.
                    cacheItemIndexlist_tab = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.insertOrUpdate(realm, list_tabItem, cache);
                }
                list_tabOsList.setRow(i, cacheItemIndexlist_tab);
            }
        } else {
            // Different size or a null list: all links are removed, then any elements are appended
            // in order, so stored [A, B] with new [C] ends as [C].
            list_tabOsList.removeAll();
            if (realmGet$list_tab != null) {
                for (MovieCategoryItem list_tabItem : realmGet$list_tab) {
                    Long cacheItemIndexlist_tab = cache.get(list_tabItem);
                    if (cacheItemIndexlist_tab == null) {
                        cacheItemIndexlist_tab = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.insertOrUpdate(realm, list_tabItem, cache);
                    }
                    list_tabOsList.addRow(cacheItemIndexlist_tab);
                }
            }
        }

        String realmGet$pdf_files = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$pdf_files();
        if (realmGet$pdf_files != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pdf_filesIndex, rowIndex, realmGet$pdf_files, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.pdf_filesIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate: the table and column info are fetched once, objects already in
     * cache are skipped, and each remaining object is written with the same overwrite rules as the
     * single-object form.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(MovieChapterItem.class);
        long tableNativePtr = table.getNativePtr();
        MovieChapterItemColumnInfo columnInfo = (MovieChapterItemColumnInfo) realm.getSchema().getColumnInfo(MovieChapterItem.class);
        long pkColumnIndex = columnInfo.chapter_idIndex;
        MovieChapterItem object = null;
        while (objects.hasNext()) {
            object = (MovieChapterItem) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    // Already stored in this Realm file: only its row index is recorded.
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                String primaryKeyValue = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_id();
                long rowIndex = Table.NO_MATCH;
                if (primaryKeyValue == null) {
                    rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
                } else {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$course_id = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$course_id();
                if (realmGet$course_id != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.course_idIndex, rowIndex, realmGet$course_id, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.course_idIndex, rowIndex, false);
                }
                String realmGet$chapter_title = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$chapter_title();
                if (realmGet$chapter_title != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.chapter_titleIndex, rowIndex, realmGet$chapter_title, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.chapter_titleIndex, rowIndex, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.display_orderIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$display_order(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.has_categoryIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$has_category(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.video_time_secIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_time_sec(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.video_numberIndex, rowIndex, ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$video_number(), false);

                OsList list_tabOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.list_tabIndex);
                RealmList<MovieCategoryItem> realmGet$list_tab = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$list_tab();
                if (realmGet$list_tab != null && realmGet$list_tab.size() == list_tabOsList.size()) {
                    // For lists of equal lengths, set each element directly.
                    int objects_rowIndex = realmGet$list_tab.size();
                    // objects_rowIndex holds the list size; the name keeps clear of the iterator
                    // parameter called objects.
                    for (int i = 0; i < objects_rowIndex; i++) {
                        MovieCategoryItem list_tabItem = realmGet$list_tab.get(i);
                        Long cacheItemIndexlist_tab = cache.get(list_tabItem);
                        if (cacheItemIndexlist_tab == null) {
                            cacheItemIndexlist_tab = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.insertOrUpdate(realm, list_tabItem, cache);
                        }
                        list_tabOsList.setRow(i, cacheItemIndexlist_tab);
                    }
                } else {
                    // Sizes differ or the list is null: links are cleared and rebuilt by
                    // appending.
                    list_tabOsList.removeAll();
                    if (realmGet$list_tab != null) {
                        for (MovieCategoryItem list_tabItem : realmGet$list_tab) {
                            Long cacheItemIndexlist_tab = cache.get(list_tabItem);
                            if (cacheItemIndexlist_tab == null) {
                                cacheItemIndexlist_tab = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.insertOrUpdate(realm, list_tabItem, cache);
                            }
                            list_tabOsList.addRow(cacheItemIndexlist_tab);
                        }
                    }
                }

                String realmGet$pdf_files = ((com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) object).realmGet$pdf_files();
                if (realmGet$pdf_files != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pdf_filesIndex, rowIndex, realmGet$pdf_files, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.pdf_filesIndex, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds a plain unmanaged copy of a stored object, following list_tab links down to maxDepth;
     * past that depth, or for a null object, it returns null.
     */
    public static MovieChapterItem createDetachedCopy(MovieChapterItem realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache records, for each stored object, its unmanaged copy and the shallowest depth
        // at which that copy was filled.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        MovieChapterItem unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new MovieChapterItem();
            // Cached before the fields are copied, so a chain of links back to this object returns
            // this copy instead of recursing without end.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // A copy filled at the same or a shallower depth already reaches at least as far
                // down, so it is returned unchanged.
                return (MovieChapterItem) cachedObject.object;
            }
            // Reached at a shallower depth than before: the same object is refilled so its links
            // can be followed further. With maxDepth 2, an object first met at depth 2 got a null
            // list; met again at depth 1, its list is now copied with elements at depth 2.
            unmanagedObject = (MovieChapterItem) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface unmanagedCopy = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) unmanagedObject;
        com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface realmSource = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) realmObject;
        unmanagedCopy.realmSet$chapter_id(realmSource.realmGet$chapter_id());
        unmanagedCopy.realmSet$course_id(realmSource.realmGet$course_id());
        unmanagedCopy.realmSet$chapter_title(realmSource.realmGet$chapter_title());
        unmanagedCopy.realmSet$display_order(realmSource.realmGet$display_order());
        unmanagedCopy.realmSet$has_category(realmSource.realmGet$has_category());
        unmanagedCopy.realmSet$video_time_sec(realmSource.realmGet$video_time_sec());
        unmanagedCopy.realmSet$video_number(realmSource.realmGet$video_number());

        // Deep copy of list_tab
        if (currentDepth == maxDepth) {
            // At the depth limit the list is set to null rather than copied, so a null list here
            // means not followed, not empty.
            unmanagedCopy.realmSet$list_tab(null);
        } else {
            RealmList<MovieCategoryItem> managedlist_tabList = realmSource.realmGet$list_tab();
            RealmList<MovieCategoryItem> unmanagedlist_tabList = new RealmList<MovieCategoryItem>();
            unmanagedCopy.realmSet$list_tab(unmanagedlist_tabList);
            // Elements are copied one level deeper through the MovieCategoryItem helper, sharing
            // this cache.
            int nextDepth = currentDepth + 1;
            int size = managedlist_tabList.size();
            for (int i = 0; i < size; i++) {
                MovieCategoryItem item = com_zenterel_medilink_models_MovieCategoryItemRealmProxy.createDetachedCopy(managedlist_tabList.get(i), nextDepth, maxDepth, cache);
                unmanagedlist_tabList.add(item);
            }
        }

        unmanagedCopy.realmSet$pdf_files(realmSource.realmGet$pdf_files());
        return unmanagedObject;
    }

    /**
     * Overwrites every field except the primary key on the stored target with the values of
     * newObject and returns the target; list elements come from the cache or are stored through
     * copyOrUpdate with update set to true.
     */
    static MovieChapterItem update(Realm realm, MovieChapterItem realmObject, MovieChapterItem newObject, Map<RealmModel, RealmObjectProxy> cache) {
        com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface realmObjectTarget = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) realmObject;
        com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface realmObjectSource = (com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface) newObject;
        realmObjectTarget.realmSet$course_id(realmObjectSource.realmGet$course_id());
        realmObjectTarget.realmSet$chapter_title(realmObjectSource.realmGet$chapter_title());
        realmObjectTarget.realmSet$display_order(realmObjectSource.realmGet$display_order());
        realmObjectTarget.realmSet$has_category(realmObjectSource.realmGet$has_category());
        realmObjectTarget.realmSet$video_time_sec(realmObjectSource.realmGet$video_time_sec());
        realmObjectTarget.realmSet$video_number(realmObjectSource.realmGet$video_number());
        RealmList<MovieCategoryItem> list_tabList = realmObjectSource.realmGet$list_tab();
        RealmList<MovieCategoryItem> list_tabRealmList = realmObjectTarget.realmGet$list_tab();
        // Equal sizes are replaced slot by slot; otherwise the target list is cleared and
        // refilled, and a null source list leaves it empty.
        if (list_tabList != null && list_tabList.size() == list_tabRealmList.size()) {
            // For lists of equal lengths, set each element directly.
            int objects = list_tabList.size();
            for (int i = 0; i < objects; i++) {
                MovieCategoryItem list_tabItem = list_tabList.get(i);
                MovieCategoryItem cachelist_tab = (MovieCategoryItem) cache.get(list_tabItem);
                if (cachelist_tab != null) {
                    list_tabRealmList.set(i, cachelist_tab);
                } else {
                    list_tabRealmList.set(i, com_zenterel_medilink_models_MovieCategoryItemRealmProxy.copyOrUpdate(realm, list_tabItem, true, cache));
                }
            }
        } else {
            list_tabRealmList.clear();
            if (list_tabList != null) {
                for (int i = 0; i < list_tabList.size(); i++) {
                    MovieCategoryItem list_tabItem = list_tabList.get(i);
                    MovieCategoryItem cachelist_tab = (MovieCategoryItem) cache.get(list_tabItem);
                    if (cachelist_tab != null) {
                        list_tabRealmList.add(cachelist_tab);
                    } else {
                        list_tabRealmList.add(com_zenterel_medilink_models_MovieCategoryItemRealmProxy.copyOrUpdate(realm, list_tabItem, true, cache));
                    }
                }
            }
        }

        realmObjectTarget.realmSet$pdf_files(realmObjectSource.realmGet$pdf_files());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object, such as one whose row was deleted or whose Realm was closed, prints
        // as "Invalid object" instead of reading its columns.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // Fields print in schema order as {name:value}, with nulls as "null"; for example
        // "MovieChapterItem = proxy[{chapter_id:c1},{course_id:null},...]".
        StringBuilder stringBuilder = new StringBuilder("MovieChapterItem = proxy[");
        stringBuilder.append("{chapter_id:");
        stringBuilder.append(realmGet$chapter_id() != null ? realmGet$chapter_id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{course_id:");
        stringBuilder.append(realmGet$course_id() != null ? realmGet$course_id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{chapter_title:");
        stringBuilder.append(realmGet$chapter_title() != null ? realmGet$chapter_title() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{display_order:");
        stringBuilder.append(realmGet$display_order());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{has_category:");
        stringBuilder.append(realmGet$has_category());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{video_time_sec:");
        stringBuilder.append(realmGet$video_time_sec());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{video_number:");
        stringBuilder.append(realmGet$video_number());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{list_tab:");
        // The list prints only its size, such as RealmList<MovieCategoryItem>[3], so its elements
        // are not read.
        stringBuilder.append("RealmList<MovieCategoryItem>[").append(realmGet$list_tab().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pdf_files:");
        stringBuilder.append(realmGet$pdf_files() != null ? realmGet$pdf_files() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        // Exposes the Realm and row to the static helpers, which use it to tell stored objects
        // from plain ones and to find their row index.
        return proxyState;
    }

    /**
     * Hash of identity, not content: two proxies on the same row of the same table in the same
     * Realm file get the same hash, and changing a field leaves it unchanged.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The 64-bit row index is folded into 32 bits by XOR of its high and low halves, the usual
        // hash of a long.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and share Realm file path, table name and
     * row index; field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A plain unmanaged MovieChapterItem is a different class and so never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        com_zenterel_medilink_models_MovieChapterItemRealmProxy aMovieChapterItem = (com_zenterel_medilink_models_MovieChapterItemRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aMovieChapterItem.proxyState.getRealm$realm().getPath();

        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aMovieChapterItem.proxyState.getRow$realm().getTable().getName();

        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getIndex() != aMovieChapterItem.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
