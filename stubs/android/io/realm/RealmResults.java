// Stands in for Realm's RealmResults (io.realm): a query's result list, reloaded after every commit to its realm.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> items = Collections.emptyList();

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        if (realm != null) realm.live.add(this);
    }

    @Override
    public E get(int index) {
        // Items stay readable after the Realm is closed, whereas Realm throws
        // IllegalStateException when results of a closed instance are accessed.
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public void load() {
        items = query.run();
    }

    void notifyListeners() {
        if (realm != null && !realm.isClosed()) for (RealmChangeListener<RealmResults<E>> l : listeners) l.onChange(this);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public void deleteAllFromRealm() {
        realm.checkWrite();
        synchronized (realm.store) {
            for (E e : items) realm.store.table(e.getClass()).removeIf(o -> o == e);
        }
        items = new ArrayList<>();
    }
}
