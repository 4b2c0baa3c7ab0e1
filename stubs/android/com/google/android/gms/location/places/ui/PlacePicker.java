// Stands in for Google Places' PlacePicker (play-services-places): the picker's intent and its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.location.places.Place;

public class PlacePicker {
    public static class IntentBuilder {
        public Intent build(Activity activity) {
            return new Intent(PlacePicker.class.getName());
        }
    }

    public static Place getPlace(Context context, Intent result) {
        return Place.from(result);
    }
}
