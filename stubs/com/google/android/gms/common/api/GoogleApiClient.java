/*
 * Stand-in for Google Play services' GoogleApiClient: a connection to the location services,
 * which here are Android's LocationManager. connect() checks the services and
 * then, on the main thread, tells the connection listeners onConnected or the failure listeners
 * onConnectionFailed; disconnect() ends what the client's APIs started (location updates).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionListeners = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failureListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionListeners.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failureListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionListeners;
    private final List<OnConnectionFailedListener> failureListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionListeners = new ArrayList<ConnectionCallbacks>(builder.connectionListeners);
        failureListeners = new ArrayList<OnConnectionFailedListener>(builder.failureListeners);
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing while connected or connecting.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (status == ConnectionResult.SUCCESS) {
                    connected = true;
                    for (ConnectionCallbacks listener : connectionListeners) {
                        listener.onConnected(null);
                    }
                } else {
                    // The stand-in's services have nothing to install, so no resolution is offered.
                    ConnectionResult result = new ConnectionResult(status, null);
                    for (OnConnectionFailedListener listener : failureListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Drops a connection still pending and ends what the APIs run for this client.
     */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
        connected = false;
        for (Api api : apis) {
            api.onDisconnect(this);
        }
    }
}
