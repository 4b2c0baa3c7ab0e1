package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/** A picture on the server; Java, since callers use both photo.original and photo.getOriginal(). */
public class Photo extends RealmObject {
    /**
     * Null until filled; check it before loading the picture.
     */
    private String original;

    public String getOriginal() {
        return original;
    }
}
