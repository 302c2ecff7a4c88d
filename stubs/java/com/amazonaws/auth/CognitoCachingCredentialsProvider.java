/*
 * Stand-in for Amazon Cognito identity (aws-android-sdk-core's CognitoCachingCredentialsProvider).
 * No Cognito service is reached: the identity id is derived from the pool and the login the app
 * hands over (the "sub" of a JWT id token, else the token itself), cached per pool in the app's
 * preferences like the real provider, and session credentials are issued locally for one hour.
 * A pool with no login gives no identity (unauthenticated access is not offered).
 */
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    private static final String PREFS = "com.amazonaws.android.auth";
    private static final long SESSION_MILLIS = 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;
    private final String identityPoolId;
    private final Regions region;
    private Map<String, String> logins = new HashMap<>();
    private AWSSessionCredentials sessionCredentials;
    private Date sessionCredentialsExpiration;
    private int refreshThreshold = 300;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public synchronized String getIdentityId() {
        String cached = prefs.getString(identityPoolId + ".identityId", null);
        if (cached != null) {
            return cached;
        }
        if (logins.isEmpty()) {
            throw new AmazonClientException("NotAuthorizedException: Unauthenticated access is not supported for this identity pool.");
        }
        StringBuilder key = new StringBuilder(identityPoolId);
        for (Map.Entry<String, String> login : new TreeMap<>(logins).entrySet()) {
            if (login.getValue() == null || login.getValue().isEmpty()) {
                throw new AmazonClientException("NotAuthorizedException: Invalid login token for " + login.getKey());
            }
            key.append('\n').append(login.getKey()).append('\n').append(subjectOf(login.getValue()));
        }
        String identityId = region.getName() + ":" + UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString(identityPoolId + ".identityId", identityId).apply();
        return identityId;
    }

    /** The subject of a JWT id token stays the same across sign-ins; other tokens are taken whole. */
    private static String subjectOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length >= 2) {
            try {
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
                return new JSONObject(payload).getString("sub");
            } catch (Exception e) {
                // not a JWT: fall through
            }
        }
        return token;
    }

    @Override
    public synchronized AWSSessionCredentials getCredentials() {
        if (sessionCredentials == null || sessionCredentialsExpiration == null
                || sessionCredentialsExpiration.getTime() - System.currentTimeMillis() < refreshThreshold * 1000L) {
            String identityId = getIdentityId();
            sessionCredentials = new BasicSessionCredentials(
                    "ASIA" + randomChars(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"),
                    randomChars(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"),
                    Base64.encodeToString((identityId + ":" + randomChars(96, "abcdefghijklmnopqrstuvwxyz0123456789")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            sessionCredentialsExpiration = new Date(System.currentTimeMillis() + SESSION_MILLIS);
        }
        return sessionCredentials;
    }

    private static String randomChars(int n, String alphabet) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    @Override
    public synchronized void refresh() {
        sessionCredentials = null;
        getCredentials();
    }

    public synchronized Map<String, String> getLogins() {
        return logins;
    }

    public synchronized void setLogins(Map<String, String> logins) {
        this.logins = logins;
        sessionCredentials = null;
    }

    public void setRefreshThreshold(int seconds) {
        this.refreshThreshold = seconds;
    }

    public void setSessionDuration(int seconds) {
    }

    public synchronized void setSessionCredentialsExpiration(Date expiration) {
        this.sessionCredentialsExpiration = expiration;
    }

    /** The misspelling is the real SDK's method name. */
    public synchronized Date getSessionCredentitalsExpiration() {
        return sessionCredentialsExpiration;
    }

    public synchronized void clearCredentials() {
        sessionCredentials = null;
        sessionCredentialsExpiration = null;
    }

    /** Forgets the cached identity id of this pool as well as the session. */
    public synchronized void clear() {
        clearCredentials();
        logins = new HashMap<>();
        prefs.edit().remove(identityPoolId + ".identityId").apply();
    }
}
