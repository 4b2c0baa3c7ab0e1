package com.lannoren.appmakerstorenative.data.entity;

import io.realm.Realm;
import io.realm.RealmObject;

/** The app's keys for outside services, as the server sends them; one stored copy. */
public class AppCredentials extends RealmObject {
    private String facebookAppId;
    private String domainFbAppId;
    private String stripePublicKey;

    /** The stored credentials, or null before the first fetch. */
    public static AppCredentials getInstance() {
        // The realm closes on return, so a detached copy is returned. It stays readable, but edits
        // to it are not stored.
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only the first stored record is read.
            AppCredentials credentials = realm.where(AppCredentials.class).findFirst();
            return credentials == null ? null : realm.copyFromRealm(credentials);
        }
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getDomainFbAppId() {
        return domainFbAppId;
    }

    public String getStripePublicKey() {
        return stripePublicKey;
    }
}
