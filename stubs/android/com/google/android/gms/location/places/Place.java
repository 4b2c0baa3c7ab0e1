// Stands in for Google Places' Place (play-services-places): a picked place, carried in a picker's result intent.
package com.google.android.gms.location.places;

import android.content.Intent;
import com.google.android.gms.maps.model.LatLng;
import java.io.Serializable;

/**
 * A class here; in the library Place is an interface.
 */
public class Place implements Serializable {
    /** The result intent's extra that holds the picked place; without it nothing was picked. */
    public static final String EXTRA = "com.google.android.gms.location.places.PLACE";

    private final String name;
    private final String address;
    private final String phoneNumber;
    private final LatLng latLng;

    public Place(String name, String address, String phoneNumber, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.latLng = latLng;
    }

    public static Place from(Intent result) {
        return (Place) result.getSerializableExtra(EXTRA);
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public CharSequence getPhoneNumber() {
        return phoneNumber;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
