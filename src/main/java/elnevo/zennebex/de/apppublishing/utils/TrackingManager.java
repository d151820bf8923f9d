package elnevo.zennebex.de.apppublishing.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Sends the app's usage events to Firebase Analytics. Whether they are collected is Firebase
 * Analytics' own setting (SplashActivity turns collection on after the GDPR consent).
 */
public final class TrackingManager {

    private static TrackingManager instance;

    private TrackingManager() {
    }

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    /**
     * An event with the parameters of AppHelper.createAnalyticsMap.
     */
    public void trackEvent(Context context, String eventName, Map<String, String> parameters) {
        Bundle bundle = new Bundle();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        log(context, eventName, bundle);
    }

    /**
     * An event named by its action, with category, label and value as parameters.
     */
    public void trackEventNew(Context context, String category, String action, String label, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("label", label);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        log(context, action, bundle);
    }

    private void log(Context context, String eventName, Bundle parameters) {
        if (context == null || eventName == null || eventName.equals("")) {
            return;
        }
        FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(eventName, parameters);
    }
}
