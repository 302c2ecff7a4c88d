package com.miraro.connected.push;

import android.util.Log;

import app.auth.CloudAuthManager;
import app.auth.SnsEndpointRegistrar;
import c.i.a.async.Strings;
import c.i.a.async.TaskManager;

import com.amazonaws.auth.AWSSessionCredentials;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.SyncManager;

/**
 * Manages subscribing this device's push token to the current home's SNS topic.
 */
public final class PushNotificationManager {
    private static PushNotificationManager instance;

    private final PushTokenSource tokenSource;
    private SnsEndpointRegistrar snsClient;
    private volatile boolean subscribed;

    private PushNotificationManager() {
        tokenSource = FcmTokenManager.getInstance();
    }

    public static PushNotificationManager getInstance() {
        if(instance == null) {
            instance = new PushNotificationManager();
        }
        return instance;
    }

    /**
     * Fetches a token if needed, and subscribes to the topic.
     */
    private void subscribeToTopic() {
        // This blocks the task and retries every 25 ms until a non-empty token arrives; there is
        // no retry limit.
        while(!tokenSource.fetchToken()) {
            try {
                Thread.sleep(25);
            } catch(Exception ex) {
                // It's ok, just fetch again.
            }
        }

        final String token = getToken();
        if(Strings.isNotEmpty(token)) {
            // The registrar is created once and reused for later subscriptions.
            synchronized(this) {
                if(snsClient == null) {
                    snsClient = new SnsEndpointRegistrar(CloudAuthManager.getInstance().getGoogleCredentialsProvider());
                }
            }
            // Credentials are requested before subscribing. onError does nothing, so a failure
            // leaves subscribed false and a later subscribeIfNeeded() can try again.
            CloudAuthManager.getInstance().getGoogleCredentials(new CloudAuthManager.CredentialsCallback() {
                @Override
                public void onCredentialsReceived(AWSSessionCredentials creds) {
                    final String topicArn = DeviceRegistry.getInstance().getCurrentHome().getTopicArn();
                    if(Strings.isNotEmpty(topicArn)) {
                        // Registration runs on a background task. Any exception there is printed
                        // and leaves subscribed false.
                        TaskManager.runOnBackground(() -> registerToken(token, topicArn));
                    } else {
                        Log.e("PushNotificationManager", "TopicArn not found!");
                    }
                }

                private void registerToken(String token, String arn) {
                    try {
                        registerEndpoint(token, arn);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError() {}
            });
        }
    }

    /**
     * Registers the device endpoint with the SNS topic with the specified ARN.
     * @param token the FCM token.
     * @param topicArn the ARN.
     */
    private synchronized void registerEndpoint(String token, String topicArn) {
        if(subscribed) return;
        snsClient.subscribe(token, topicArn);
        // This is set only after subscribe returns without throwing.
        subscribed = true;
    }

    /**
     * Get the last FCM token that was fetched, without calling the API. NOTE: this token will just return the FCM token, char for char.
     * @return String Token.
     */
    public String getToken() {
        return tokenSource.getToken();
    }

    public boolean isSubscribed() { return subscribed; }

    /**
     * Called whenever a device-related push notification has been received.
     * @param newToken the push token sent with the notification.
     * @param hubId the device's notification hub ID.
     */
    public void handleTokenUpdate(String newToken, String hubId) {
        // Token updates are ignored while the main activity is paused.
        if(ActivityMain.isPaused()) return;

        // A forced sync happens only when three things hold: the incoming token differs from this
        // device's token, the hub ID matches the current home, and hub setup is not pending.
        if (!newToken.equals(getToken())) {
            if ((hubId.equals(DeviceRegistry.getInstance().getCurrentHome().getNotificationHubId())) && !SetupFlow.needsHubSetup()) {
                SyncManager.getInstance().syncForced(true);
            }
        }
    }

    /**
     * This will subscribe the device endpoint to the SNS topic.
     */
    public void subscribeIfNeeded() {
        // Only a completed subscription stops this. Calls made before the first one finishes each
        // queue another subscribe task.
        if(!subscribed) {
            TaskManager.getInstance().execute(this::subscribeToTopic);
        }
    }

    public String getTopicArn() {
        return "arn:aws:sns:us-east-1:000000000000:app/GCM/ExampleApp_Android_Google";
    }
}
