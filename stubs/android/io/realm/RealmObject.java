// Stands in for Realm's RealmObject (io.realm): base of the stored model classes.
package io.realm;

public abstract class RealmObject {
    /** The store holding this object; null while it is detached. */
    transient Realm.Store realmStore;

    public final boolean isManaged() {
        return realmStore != null;
    }

    /** A detached object is always valid; a stored one until it is deleted. */
    public final boolean isValid() {
        return realmStore == null || realmStore.holds(this);
    }

    /**
     * Unlike Realm, which throws outside a write transaction, this stub deletes at any time.
     */
    public final void deleteFromRealm() {
        realmStore.table(getClass()).removeIf(o -> o == this);
    }
}
