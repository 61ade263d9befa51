/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a connection or of the
 * services check, as an error code and, when the user can fix it, the intent that does.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The services the app needs are not on this device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return errorCode != SUCCESS && resolution != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Starts the resolution for a result under requestCode; does nothing without a resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
