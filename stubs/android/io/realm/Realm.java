// Stands in for Realm (io.realm): an in-memory object store, one per configuration, shared by its instances.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The objects of one configuration, table by class; every access holds its monitor. */
    static final class Store {
        private final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final List<Realm> open = new ArrayList<>();
        final Object writeLock = new Object();

        synchronized List<Object> table(Class<?> type) {
            return tables.computeIfAbsent(type, k -> new ArrayList<>());
        }

        synchronized boolean holds(Object object) {
            for (Object o : table(object.getClass())) if (o == object) return true;
            return false;
        }

        synchronized Map<Class<?>, List<Object>> copy() {
            Map<Class<?>, List<Object>> copy = new HashMap<>();
            tables.forEach((type, list) -> copy.put(type, new ArrayList<>(list)));
            return copy;
        }

        synchronized void restore(Map<Class<?>, List<Object>> saved) {
            tables.clear();
            tables.putAll(saved);
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    static File dir;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    /**
     * The thread is used only to decide how results reload after a commit. No method here checks
     * it, whereas Realm throws IllegalStateException when an instance is used from a thread other
     * than the one that opened it.
     */
    private final Thread thread = Thread.currentThread();
    private final Handler handler;
    final List<RealmResults<?>> live = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        synchronized (store) {
            store.open.add(this);
        }
    }

    /** Realm files live in the app's files folder, so each (test) app data folder gets its own stores. */
    public static void init(Context context) {
        dir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration != null ? defaultConfiguration : new RealmConfiguration.Builder().build());
    }

    /**
     * Each call builds a new instance, and close shuts that instance at once. Real Realm instead
     * hands a thread the same reference-counted instance, which closes only after every
     * getInstance on that thread has been matched by a close.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(STORES.computeIfAbsent(configuration.path, k -> new Store()));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        live.clear();
        synchronized (store) {
            store.open.remove(this);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
        return new RealmQuery<>(this, type, null);
    }

    /** Runs the transaction under the configuration's write lock; a throw undoes its inserts and deletes. */
    public void executeTransaction(Transaction transaction) {
        if (closed || inTransaction) throw new IllegalStateException(closed ? "Realm is closed" : "Already in a transaction");
        synchronized (store.writeLock) {
            Map<Class<?>, List<Object>> saved = store.copy();
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                // Restoring the saved tables brings back which objects each table holds. Field
                // values set on stored objects during the transaction stay set, while Realm,
                // cancelling a transaction, reverts every change the transaction made.
                store.restore(saved);
                throw e;
            } finally {
                inTransaction = false;
            }
        }
        List<Realm> open;
        synchronized (store) {
            open = new ArrayList<>(store.open);
        }
        for (Realm realm : open) realm.changed();
    }

    /** After a commit: results on this instance's thread reload at once, others on their looper; listeners run on the looper. */
    private void changed() {
        boolean own = thread == Thread.currentThread();
        for (RealmResults<?> results : live) {
            if (own || handler == null) results.load();
            if (handler == null) results.notifyListeners();
            else handler.post(own ? results::notifyListeners : () -> {
                results.load();
                results.notifyListeners();
            });
        }
    }

    /**
     * On a thread without a looper the task runs at once. Realm refuses async queries and change
     * listeners on such a thread with an IllegalStateException.
     */
    void post(Runnable runnable) {
        if (handler == null) runnable.run();
        else handler.post(runnable);
    }

    void checkWrite() {
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    /**
     * A class without a primary key is simply inserted here, where Realm throws
     * IllegalArgumentException because such an object cannot be updated.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copyIn(object, true);
    }

    @SuppressWarnings("unchecked")
    private <E> E copyIn(E object, boolean update) {
        checkWrite();
        synchronized (store) {
            return (E) copy(object, store, update, new IdentityHashMap<>());
        }
    }

    public void deleteAll() {
        checkWrite();
        synchronized (store) {
            store.tables.clear();
        }
    }

    /**
     * Detached objects are copied too, while Realm accepts only valid managed objects and throws
     * IllegalArgumentException for any other.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) copy(object, null, false, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E o : objects) copies.add((E) copy(o, null, false, done));
        return copies;
    }

    /**
     * Deep copy of a value: RealmObjects are copied field by field (linked ones too) and RealmLists element by element.
     * With a store the copies are put into it (an object whose primary key is stored already is updated in place,
     * or refused without update); without one the copies are detached.
     */
    private static Object copy(Object value, Store into, boolean update, Map<Object, Object> done) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object o : (List<?>) value) list.add(copy(o, into, update, done));
            return list;
        }
        if (!(value instanceof RealmObject) || into != null && ((RealmObject) value).realmStore == into) return value;
        Object copied = done.get(value);
        if (copied != null) return copied;
        try {
            Class<?> type = value.getClass();
            RealmObject target = null;
            if (into != null) {
                List<Object> table = into.table(type);
                Field key = primaryKey(type);
                if (key != null) {
                    for (Object o : table) {
                        if (same(key.get(o), key.get(value), false)) {
                            if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key.get(value));
                            target = (RealmObject) o;
                        }
                    }
                }
                if (target == null) {
                    target = create(type);
                    target.realmStore = into;
                    table.add(target);
                }
            } else {
                target = create(type);
            }
            done.put(value, target);
            for (Field f : fields(type)) f.set(target, copy(f.get(value), into, update, done));
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject create(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return (RealmObject) c.newInstance();
    }

    /** The stored fields of a model class: not static, transient or @Ignore, up to RealmObject. */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isAnnotationPresent(Ignore.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static Object read(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers match by value whatever their boxed type; strings may match ignoring case. */
    static boolean same(Object a, Object b, boolean ignoreCase) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return x.longValue() == y.longValue() && x.doubleValue() == y.doubleValue();
        }
        if (ignoreCase && a instanceof String && b instanceof String) return ((String) a).equalsIgnoreCase((String) b);
        return Objects.equals(a, b);
    }
}
