/*
 * Stand-in for the AppLovin SDK's AppLovinSdk: one SDK object per process that keeps the mediation
 * provider it is given and, once initialised, calls the listener back on the main thread with the
 * configuration it was initialised with. No ad network is reached.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;

public final class AppLovinSdk {

    /**
     * Told when initializeSdk has finished.
     */
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private String mediationProvider;
    private AppLovinSdkConfiguration configuration;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    /**
     * The first call makes the configuration from the mediation provider set so far; later calls
     * get the same one. The listener runs on the main thread after the caller returns.
     */
    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        final AppLovinSdk sdk = getInstance(context);
        synchronized (sdk) {
            if (sdk.configuration == null) {
                sdk.configuration = new AppLovinSdkConfiguration(sdk.mediationProvider);
            }
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(sdk.configuration);
            }
        });
    }
}
