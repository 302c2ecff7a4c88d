package com.miraro.connected.push;

import c.i.a.async.Strings;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * This class handles fetching the push token from the FCM servers
 * for use with push notifications.
 */
public final class FcmTokenManager implements PushTokenSource {
    private static FcmTokenManager instance;
    private String token;

    private FcmTokenManager() {}

    public static FcmTokenManager getInstance() {
        if(instance == null) {
            instance = new FcmTokenManager();
        }
        return instance;
    }

    /**
     * Call this when we need to get the token.
     * The result is then stored in the token variable.
     */
    @Override
    public boolean fetchToken() {
        // On any exception the previously stored token stays in place and failure is reported, so
        // the caller fetches again.
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch(Exception ex) {
            return false;
        }

        // A null or empty result counts as failure, but it is still stored and returned by
        // getToken().
        return Strings.isNotEmpty(token);
    }

    /**
     * Get the last token that was fetched, without calling the API.
     * @return String Token.
     */
    @Override
    public String getToken() {
        return token;
    }
}
