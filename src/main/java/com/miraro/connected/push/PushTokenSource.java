package com.miraro.connected.push;

/**
 * Represents the system that gives us the PUSH token, aka GCM or FCM
 */
interface PushTokenSource {
    /**
     * Fetches and stores a token and returns whether it succeeded.
     */
    boolean fetchToken();
    String getToken();
}
