// Stands in for Realm's RealmQuery (io.realm): filters and sorts a class's stored objects (or a RealmList) by field name.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> type;
    private final List<E> list;
    private final List<Predicate<Object>> tests = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> type, List<E> list) {
        this.realm = realm;
        this.type = type;
        this.list = list;
    }

    /** Field names are checked at once when the class is known, as Realm does. */
    private RealmQuery<E> test(String field, Predicate<Object> test) {
        // A query over a RealmList has no class, so its field names are checked only when run
        // reads them, and a wrong name on an empty list passes. Realm checks them at once, and
        // gives no query at all for an unmanaged list.
        if (type != null) Realm.field(type, field);
        tests.add(o -> test.test(Realm.read(o, field)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Object value, Case casing) {
        return test(field, v -> Realm.same(v, value, casing == Case.INSENSITIVE));
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return test(field, v -> v != null && fold(v.toString(), casing).contains(fold(value, casing)));
    }

    private static String fold(String s, Case casing) {
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field) {
        if (type != null) Realm.field(type, field);
        order = Comparator.comparing(o -> (Comparable) Realm.read(o, field), Comparator.nullsFirst(Comparator.naturalOrder()));
        return this;
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> source;
        if (list != null) {
            source = new ArrayList<>(list);
        } else {
            synchronized (realm.store) {
                source = (List<E>) new ArrayList<>(realm.store.table(type));
            }
        }
        source.removeIf(o -> !tests.stream().allMatch(t -> t.test(o)));
        if (order != null) source.sort(order);
        return source;
    }

    public long count() {
        return run().size();
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, this);
        results.load();
        return results;
    }

    /** The results start unloaded; they load, and their listeners hear of it, on this thread's next looper turn. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(realm, this);
        if (realm == null) results.load();
        else realm.post(() -> {
            results.load();
            results.notifyListeners();
        });
        return results;
    }
}
