/*
 * Receives FCM messages. When the data payload is non-empty and the main activity is not paused,
 * it parses the "default" entry as JSON and forwards its pushToken and uuid to
 * PushNotificationManager.handleTokenUpdate.
 */
package com.miraro.connected.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miraro.connected.main.ActivityMain;

import java.util.Map;

import org.json.JSONObject;

/**
 * Custom FCM {@link FirebaseMessagingService}.
 */
public final class FCMMsgService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        final Map<String, String> data = message.getData();
        if (!data.isEmpty() && !ActivityMain.isPaused()) {
            final String valuesJSON = data.get("default");
            try {
                // Any failure, such as a missing key or null or malformed JSON, is printed and the
                // message is dropped.
                final JSONObject json = new JSONObject(valuesJSON);
                final String fcmToken = json.getString("pushToken");
                final String notifHubId = json.getString("uuid");
                PushNotificationManager.getInstance().handleTokenUpdate(fcmToken, notifHubId);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // Logged for every message, whether or not anything was forwarded.
        Log.w("PushNotificationManager", "Received push notification, but did not force a sync.");
    }
}
