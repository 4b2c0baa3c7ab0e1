// Stands in for Realm's RealmList (io.realm): a list field of a model, queryable.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    /**
     * Unlike Realm, which allows this only on a managed list, this stub queries any list.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(null, null, this);
    }
}
