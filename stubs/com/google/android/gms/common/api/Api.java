/*
 * Stand-in for Google Play services' Api: a service reached through a GoogleApiClient, such as
 * LocationServices.API. It is told when the client disconnects, to end what it runs for that
 * client.
 */
package com.google.android.gms.common.api;

public interface Api {
    void onDisconnect(GoogleApiClient client);
}
