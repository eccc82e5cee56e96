/*
 * Stand-in for Google Play services' LocationServices (play-services-location). The real one asks
 * Google Play services on the device, which no machine here has; this one hands on to the
 * platform's LocationManager. Only the member that the widgets call.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
