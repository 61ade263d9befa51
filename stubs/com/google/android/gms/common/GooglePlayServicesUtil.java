/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services check. Here the
 * location services are Android's own LocationManager, so they are available when the device has
 * one; the error dialog tells the user they are not.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /**
     * @return null for SUCCESS, which needs no dialog
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Servizi di localizzazione")
                .setMessage("I servizi di localizzazione non sono disponibili su questo dispositivo (errore " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
