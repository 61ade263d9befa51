/*
 * Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: what AppLovinSdk.initializeSdk hands
 * to its listener, made once per process from the mediation provider the SDK was set up with.
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {

    private final String mediationProvider;

    AppLovinSdkConfiguration(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }
}
