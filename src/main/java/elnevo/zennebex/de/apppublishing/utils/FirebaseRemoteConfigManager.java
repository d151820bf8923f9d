package elnevo.zennebex.de.apppublishing.utils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The push topics a user can subscribe to come from Remote Config (key "push_topics", a JSON
 * array; the defaults are in res/xml/remote_config_defaults.xml, set by SplashActivity).
 */
public final class FirebaseRemoteConfigManager {

    static final String PUSH_TOPICS_KEY = "push_topics";

    private FirebaseRemoteConfigManager() {
    }

    /**
     * Asks Remote Config for new values (cached for an hour) and activates them when the fetch
     * succeeds. Until then the active or default values stay.
     */
    public static void fetchTopicsJSON() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.fetch(60 * 60).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    config.activate();
                }
            }
        });
    }

    /**
     * The topics as a JSON array; an empty array when the value is missing or not an array.
     */
    public static JSONArray getPushTopicsJSONArrayFromConfig() {
        String topics = FirebaseRemoteConfig.getInstance().getString(PUSH_TOPICS_KEY);
        try {
            return new JSONArray(topics);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
