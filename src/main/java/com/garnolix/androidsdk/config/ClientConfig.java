package com.garnolix.androidsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Per-device SDK storage (client id, registration per API key, values kept between scans) and the
 * service address. The address is the system property garnolix.api.url when set, else the
 * service's own host.
 */
public class ClientConfig {

    public static final String API_URL_PROPERTY = "garnolix.api.url";
    private static final String DEFAULT_API_URL = "https://global.service.example/api";

    private final SharedPreferences prefs;

    public ClientConfig(Context context) {
        prefs = context.getSharedPreferences("garnolix_client_config", Context.MODE_PRIVATE);
    }

    public static String getApiUrl() {
        return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
    }

    /**
     * Creates and stores a random id on first use.
     */
    public UUID loadUserId() {
        String stored = prefs.getString("userId", null);
        if (stored == null) {
            UUID id = UUID.randomUUID();
            saveUserId(id);
            return id;
        }
        return UUID.fromString(stored);
    }

    public void saveUserId(UUID userId) {
        prefs.edit().putString("userId", userId.toString()).apply();
    }

    public boolean isRegistered(String apiKey) {
        return prefs.getBoolean("registered." + apiKey, false);
    }

    public void markRegistered(String apiKey, boolean registered) {
        prefs.edit().putBoolean("registered." + apiKey, registered).apply();
    }

    public String loadValue(String key) {
        return prefs.getString("value." + key, null);
    }

    public void saveValue(String key, String value) {
        prefs.edit().putString("value." + key, value).apply();
    }
}
