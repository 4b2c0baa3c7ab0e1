// Stands in for Google Places' PlaceAutocomplete (play-services-places): the search intent and its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;
    /** The result intent's extra that holds the error status. */
    public static final String EXTRA_STATUS = "com.google.android.gms.location.places.STATUS";

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) {
            // Only sets this class's name as the action plus a mode extra, unlike the library,
            // whose intent opens its search screen.
            return new Intent(PlaceAutocomplete.class.getName()).putExtra("mode", mode);
        }
    }

    public static Place getPlace(Context context, Intent result) {
        return Place.from(result);
    }

    public static Status getStatus(Context context, Intent result) {
        Status status = result.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.ERROR);
    }
}
