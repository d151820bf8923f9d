/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics,
 * com.google.android.gms.analytics.GoogleAnalytics). That package is not served by the registries
 * this project can reach, so it is not used. Analytics is not rebuilt: the stand-in keeps the
 * app-wide opt-out flag that SplashActivity sets and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
