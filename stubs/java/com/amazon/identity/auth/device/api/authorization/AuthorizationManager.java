/*
 * Stand-in for Login with Amazon's AuthorizationManager. No Amazon sign-in page is shown: an
 * interactive authorization signs in the local user of this device (id kept in the app's
 * preferences) and issues it an access token, which getToken then returns silently, with the
 * profile cached at authorization, until signOut.
 * An authorization whose activity is already finishing is cancelled, as when the user leaves the
 * sign-in page.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.security.SecureRandom;

public final class AuthorizationManager {

    private static final String PREFS = "com.amazon.identity.auth.device.local";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthorizationManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String storedToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    static User localUser(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            byte[] b = new byte[20];
            RANDOM.nextBytes(b);
            id = "amzn1.account." + Base64.encodeToString(b, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE).toUpperCase();
            prefs.edit().putString("user_id", id).apply();
        }
        return new User(id, "Local User", "local.user@localhost");
    }

    public static void authorize(AuthorizeRequest request) {
        final RequestContext rc = request.requestContext;
        final Activity activity = rc.getActivity();
        if (activity.isFinishing()) {
            rc.post(() -> rc.getListener().onCancel(new AuthCancellation("The user left the sign-in page")));
            return;
        }
        final User user = localUser(activity);
        byte[] b = new byte[48];
        RANDOM.nextBytes(b);
        final String token = "Atza|" + Base64.encodeToString(b, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        prefs(activity).edit().putString("access_token", token).apply();
        rc.post(() -> rc.getListener().onSuccess(new AuthorizeResult(token, user)));
    }

    /**
     * Silent: the token of an earlier authorization with the profile cached then, or a result with
     * neither when there was none.
     */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        String token = storedToken(context);
        listener.onSuccess(new AuthorizeResult(token, token == null ? null : localUser(context)));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        prefs(context).edit().remove("access_token").apply();
        listener.onSuccess(null);
    }
}
