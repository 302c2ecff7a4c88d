/*
 * Stand-in for Firebase Cloud Messaging's service base (firebase-messaging). No FCM connection
 * exists: a message is handed to the app's subclass by calling onMessageReceived, as FCM's
 * delivery does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
