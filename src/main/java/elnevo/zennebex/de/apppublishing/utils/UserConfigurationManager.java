package elnevo.zennebex.de.apppublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's settings from before the database, kept in one SharedPreferences file. Serializable
 * values are stored as Base64 text of their serialized form. A null context reads as nothing
 * stored.
 */
public final class UserConfigurationManager {

    static final String PREFERENCES_NAME = "user_configuration";
    static final String KEY_USERNAME = "username";
    static final String KEY_PASSWORD_HASH = "password_hash";
    static final String KEY_LOGIN_PERMISSIONS = "login_permissions";
    static final String KEY_TARGET = "target";
    static final String KEY_GOOGLE_ANALYTICS_ACTIVE = "google_analytics_active";

    private UserConfigurationManager() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getProperty(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return preferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void setProperty(Context context, String key, String value) {
        if (value == null) {
            preferences(context).edit().remove(key).apply();
        } else {
            preferences(context).edit().putString(key, value).apply();
        }
    }

    /**
     * The stored object, or null when there is none or it can no longer be read.
     */
    public static Serializable getPropertySerializable(Context context, String key) {
        if (context == null) {
            return null;
        }
        String encoded = preferences(context).getString(key, null);
        if (encoded == null) {
            return null;
        }
        try (ObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)))) {
            Object value = in.readObject();
            return value instanceof Serializable ? (Serializable) value : null;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void setPropertySerializable(Context context, String key, Serializable value) {
        if (value == null) {
            setProperty(context, key, null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot store " + key + ": " + e.getMessage(), e);
        }
        setProperty(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Whether the user allowed Google Analytics; false until set.
     */
    public static boolean getGoogleAnalyticsActive(Context context) {
        if (context == null) {
            return false;
        }
        return preferences(context).getBoolean(KEY_GOOGLE_ANALYTICS_ACTIVE, false);
    }

    public static void setUsername(Context context, String username) {
        setProperty(context, KEY_USERNAME, username);
    }

    public static void setPasswordHash(Context context, String passwordHash) {
        setProperty(context, KEY_PASSWORD_HASH, passwordHash);
    }

    /**
     * Adds the access-group ids to those the login already gave.
     */
    public static void addLoginPermission(Context context, String[] permissions) {
        SharedPreferences preferences = preferences(context);
        Set<String> stored = new HashSet<>(preferences.getStringSet(KEY_LOGIN_PERMISSIONS, new HashSet<String>()));
        stored.addAll(Arrays.asList(permissions));
        preferences.edit().putStringSet(KEY_LOGIN_PERMISSIONS, stored).apply();
    }

    /**
     * The edition the user reads ("AN" is the alternative one of builds with a target chooser);
     * "" when none is stored.
     */
    public static String getTarget(Context context) {
        String target = getProperty(context, KEY_TARGET, "");
        return target == null ? "" : target;
    }
}
