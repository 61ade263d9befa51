/*
 * Stand-in for Google Play services' LocationRequest: how accurate and how often the location
 * updates asked of LocationServices.FusedLocationApi should be.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    /** The finest fix available: satellite and network. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** A coarser fix, from the network. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @param millis the wanted time between updates
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
