package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/** A gadget's settings, as the server sends them with the gadget. */
public class GadgetSettings extends RealmObject {
    private boolean bannerIsOnMain;

    public boolean isBannerIsOnMain() {
        return bannerIsOnMain;
    }
}
