/*
 * Stand-in for the Google Maps SDK's MapsInitializer. The stand-in maps need nothing loaded, so
 * initialising is the services check: it returns the ConnectionResult code of
 * GooglePlayServicesUtil.isGooglePlayServicesAvailable.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
