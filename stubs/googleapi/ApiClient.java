/*
 * Stand-in for Google Play services' API client (the app's own name for it): a connection to the
 * location services, which here are Android's LocationManager. connect() checks the services and
 * then, on the main thread, tells the connection listeners onConnected or the failure listeners
 * onConnectionFailed; disconnect() ends what the client's APIs started (location updates).
 */
package googleapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class ApiClient {

    public interface ConnectionListener {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface FailureListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * A service reached through the client, e.g. fusedlocation.LocationApi.API. It is told when
     * the client disconnects, to end what it runs for that client.
     */
    public interface Api {
        void onDisconnect(ApiClient client);
    }

    public static class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
        private final List<FailureListener> failureListeners = new ArrayList<FailureListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionListener(ConnectionListener listener) {
            connectionListeners.add(listener);
            return this;
        }

        public Builder addFailureListener(FailureListener listener) {
            failureListeners.add(listener);
            return this;
        }

        public ApiClient build() {
            return new ApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionListener> connectionListeners;
    private final List<FailureListener> failureListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private ApiClient(Builder builder) {
        context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionListeners = new ArrayList<ConnectionListener>(builder.connectionListeners);
        failureListeners = new ArrayList<FailureListener>(builder.failureListeners);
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
                    for (ConnectionListener listener : connectionListeners) {
                        listener.onConnected(null);
                    }
                } else {
                    // The stand-in's services have nothing to install, so no resolution is offered.
                    ConnectionResult result = new ConnectionResult(status, null);
                    for (FailureListener listener : failureListeners) {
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
