package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/** A string in a Realm list (a gadget setting such as the obligatory delivery fields). */
public class RealmString extends RealmObject {
    /**
     * Null until filled; check it before use.
     */
    private String value;

    public String getValue() {
        return value;
    }
}
