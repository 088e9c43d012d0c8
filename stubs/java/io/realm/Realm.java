// In-memory stand-in for Realm's Realm class, written for this app's calls (no canned answers).
// All instances share one process-wide store of plain model objects. As with Realm, each thread
// gets one cached, reference-counted instance from getDefaultInstance(); only one instance at a
// time holds the write transaction (others wait), and cancelTransaction restores the state taken
// at beginTransaction.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class Realm implements Closeable {

    /** How long beginTransaction waits for another thread's write transaction before giving up. */
    private static final long WRITE_LOCK_TIMEOUT_MS = 60_000;

    private static final Object STATIC_LOCK = new Object();
    private static final ThreadLocal<Realm> THREAD_INSTANCE = new ThreadLocal<>();
    private static RealmConfiguration defaultConfiguration;
    private static boolean initialized;
    private static int openInstances;

    final InMemoryStore store;
    private final RealmConfiguration configuration;
    private final Thread thread;
    private int refCount = 1;
    private volatile boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmConfiguration configuration) {
        this.store = InMemoryStore.INSTANCE;
        this.configuration = configuration;
        this.thread = Thread.currentThread();
    }

    // ---------------------------------------------------------------- setup

    /** Sets the default configuration ("default.realm", every class) unless one is already set. */
    public static void init(Context context) {
        synchronized (STATIC_LOCK) {
            if (!initialized && defaultConfiguration == null) {
                defaultConfiguration = new RealmConfiguration.Builder().build();
            }
            initialized = true;
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (STATIC_LOCK) {
            defaultConfiguration = configuration;
        }
    }

    /**
     * Nothing to compact in memory. As with a file-backed Realm, compacting fails (false) while any
     * instance is open.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (STATIC_LOCK) {
            return openInstances == 0;
        }
    }

    /**
     * This thread's instance: the cached one (its reference count goes up, so every call needs a
     * matching close()) or a new one opened with the default configuration.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration config;
        synchronized (STATIC_LOCK) {
            config = defaultConfiguration;
        }
        if (config == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm cached = THREAD_INSTANCE.get();
        if (cached != null) {
            synchronized (cached) {
                if (!cached.closed) {
                    cached.refCount++;
                    return cached;
                }
            }
        }
        Realm realm = new Realm(config);
        realm.applySchemaVersion();
        THREAD_INSTANCE.set(realm);
        synchronized (STATIC_LOCK) {
            openInstances++;
        }
        return realm;
    }

    /** Runs the configured migration when the configuration's schema version is newer than the store's. */
    private void applySchemaVersion() {
        synchronized (store) {
            long wanted = configuration.schemaVersion();
            Long stored = store.schemaVersion;
            if (stored == null) {
                store.schemaVersion = wanted;
            } else if (wanted > stored) {
                RealmMigration migration = configuration.migration();
                if (migration == null) {
                    throw new IllegalStateException("Migration is required: schema version " + stored
                            + " is older than " + wanted + " and no RealmMigration is configured.");
                }
                Set<Class<?>> classes = configuration.allowedClasses();
                migration.migrate(new DynamicRealm(new RealmSchema(classes != null ? classes : store.knownClasses())),
                        stored, wanted);
                store.schemaVersion = wanted;
            }
        }
    }

    /** Drops one reference; the last one closes the instance, rolling back an open transaction. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed || --refCount > 0) {
                return;
            }
            closed = true;
        }
        synchronized (store) {
            if (store.writer == this) {
                store.restore(store.snapshot);
                releaseWriteLock();
            }
        }
        if (THREAD_INSTANCE.get() == this) {
            THREAD_INSTANCE.remove();
        }
        synchronized (STATIC_LOCK) {
            openInstances--;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkSchema(Class<?> type) {
        if (!configuration.allows(type)) {
            throw new RealmException(type.getSimpleName() + " is not part of the schema for this Realm.");
        }
    }

    /** Caller holds the store lock. */
    private void checkWritable() {
        checkIfValid();
        if (store.writer != this) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** For managed objects and lists, which are not tied to one instance: some write transaction is open. */
    static void checkInWriteTransaction(InMemoryStore store) {
        if (store.writer == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    public boolean isInTransaction() {
        synchronized (store) {
            return store.writer == this;
        }
    }

    // ---------------------------------------------------------------- queries

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        checkSchema(clazz);
        return new RealmQuery<>(this, clazz);
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        checkIfValid();
        synchronized (store) {
            if (store.writer == this) {
                throw new IllegalStateException("The Realm is already in a write transaction in "
                        + configuration.name());
            }
            long deadline = System.currentTimeMillis() + WRITE_LOCK_TIMEOUT_MS;
            while (store.writer != null) {
                if (!store.writer.thread.isAlive()) {
                    // Its thread ended mid-transaction: roll that transaction back, as closing would.
                    store.restore(store.snapshot);
                    releaseWriteLock();
                    break;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("Timed out waiting for the write transaction held on thread "
                            + store.writer.thread.getName());
                }
                try {
                    store.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RealmException("Interrupted while waiting to begin a write transaction", e);
                }
            }
            checkIfValid();
            store.writer = this;
            store.snapshot = store.takeSnapshot();
            store.version++;
        }
    }

    public void commitTransaction() {
        checkIfValid();
        synchronized (store) {
            if (store.writer != this) {
                throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
            }
            releaseWriteLock();
        }
    }

    /** Undoes every change made since beginTransaction, including changes made through setters. */
    public void cancelTransaction() {
        checkIfValid();
        synchronized (store) {
            if (store.writer != this) {
                throw new IllegalStateException("Changes cannot be rolled back outside a write transaction.");
            }
            store.restore(store.snapshot);
            releaseWriteLock();
        }
    }

    /** Caller holds the store lock. */
    private void releaseWriteLock() {
        store.writer = null;
        store.snapshot = null;
        store.version++;
        store.notifyAll();
    }

    /** Runs the transaction and commits it; if it throws, the changes are rolled back and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        if (onSuccess == null) {
            throw new IllegalArgumentException("onSuccess callback can't be null");
        }
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        if (onError == null) {
            throw new IllegalArgumentException("onError callback can't be null");
        }
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction on the calling thread right away (after this instance's own open write
     * transaction, if it has one), so its writes are committed when this returns. The callbacks are
     * not called from here: they are posted to the calling thread's Looper, as Realm delivers them,
     * and run directly only on a thread without a Looper. A failure rolls the transaction back and
     * goes to onError, or, with no onError, is rethrown from the posted callback as a RealmException.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final Looper looper = callerLooper();
        Runnable work = () -> {
            Throwable failure = null;
            try {
                executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            final Throwable error = failure;
            Runnable callback = () -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                } else {
                    throw new RealmException("Async transaction failed", error);
                }
            };
            if (error == null && onSuccess == null) {
                return;
            }
            if (looper == null) {
                callback.run();
            } else {
                new Handler(looper).post(callback);
            }
        };
        if (isInTransaction() && looper != null) {
            new Handler(looper).post(work);
        } else {
            work.run();
        }
    }

    private static Looper callerLooper() {
        try {
            return Looper.myLooper();
        } catch (RuntimeException notOnAndroid) {
            return null;
        }
    }

    /** An unmanaged copy of a stored object, still readable after this instance is closed. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (store) {
            checkIfValid();
            return store.unmanagedCopy(object, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (store) {
            checkIfValid();
            List<E> copies = new ArrayList<>();
            IdentityHashMap<Object, RealmObject> done = new IdentityHashMap<>();
            for (E object : objects) {
                copies.add(store.unmanagedCopy(object, done));
            }
            return copies;
        }
    }

    // ---------------------------------------------------------------- writes

    /** Stores a copy of the object; a stored object with the same primary key is an error. */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (store) {
            checkWritable();
            checkObject(object);
            return store.copy(object, false, new IdentityHashMap<>());
        }
    }

    /**
     * Stores the object: the stored object with the same primary key gets its values, or a new
     * stored copy is made. Returns the stored instance (the argument itself if it is already stored).
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            checkWritable();
            checkObject(object);
            checkHasPrimaryKey(object.getClass());
            return store.copy(object, true, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        synchronized (store) {
            checkWritable();
            List<E> stored = new ArrayList<>();
            if (objects == null) {
                return stored;
            }
            IdentityHashMap<Object, RealmObject> done = new IdentityHashMap<>();
            for (E object : objects) {
                checkObject(object);
                checkHasPrimaryKey(object.getClass());
                stored.add(store.copy(object, true, done));
            }
            return stored;
        }
    }

    private void checkObject(RealmObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkSchema(object.getClass());
    }

    private static void checkHasPrimaryKey(Class<?> type) {
        if (InMemoryStore.info(type).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type);
        }
    }

    /** A new stored object of a class without a primary key, with the constructor's default values. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        synchronized (store) {
            checkWritable();
            checkSchema(clazz);
            return store.create(clazz, false, null);
        }
    }

    /** A new stored object with this primary key value and the constructor's other default values. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        synchronized (store) {
            checkWritable();
            checkSchema(clazz);
            return store.create(clazz, true, primaryKeyValue);
        }
    }

    /** Deletes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (store) {
            checkWritable();
            checkSchema(clazz);
            store.clear(clazz);
        }
    }
}
