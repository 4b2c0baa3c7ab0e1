/*
 * Stores an event as a Realm object with private fields and getters only, so other code can read
 * it but not change it through this class.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** An event of a guest-list gadget; start time in seconds. Java, for the getters its editor calls. */
public class RealmEventsItem extends RealmObject {
    /**
     * As the Realm primary key, id is unique among stored events, so inserting a second event with
     * the same id fails unless it is written as an update.
     */
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    private Photo photo;
    private String address;
    private long startAt;
    private boolean autoApprove;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getAddress() {
        return address;
    }

    public long getStartAt() {
        return startAt;
    }

    public boolean isAutoApprove() {
        return autoApprove;
    }
}
