/*
 * Stand-in for Google Sign-In (play-services-auth's GoogleSignInApi). No Google account is
 * reached: the sign-in intent opens internal.SignInHubActivity, which signs in the local user of
 * this device; from then on silent sign-in gives that account with a fresh id token until
 * signOut/revokeAccess. An activity result without an account is a cancelled sign-in (12501), and a
 * silent sign-in with nobody signed in answers SIGN_IN_REQUIRED (4).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class GoogleSignInApi {

    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_CLIENT_ID = "serverClientId";
    private static final String PREFS = "com.google.android.gms.signin.local";
    private static final SecureRandom RANDOM = new SecureRandom();

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), SignInHubActivity.class)
                .putExtra(EXTRA_CLIENT_ID, options == null ? null : options.getServerClientId());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : GoogleSignInAccount.fromBundle(data.getBundleExtra(EXTRA_ACCOUNT));
        return account == null ? new GoogleSignInResult(null, new Status(12501)) : new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        Context context = client.getContext();
        GoogleSignInResult result;
        if (prefs(context).getBoolean("signed_in", false)) {
            GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
            result = new GoogleSignInResult(localAccount(context, options == null ? null : options.getServerClientId()), Status.RESULT_SUCCESS);
        } else {
            result = new GoogleSignInResult(null, new Status(4));
        }
        return new OptionalPendingResult<>(result);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        prefs(client.getContext()).edit().putBoolean("signed_in", false).apply();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return signOut(client);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Marks the local user signed in to this app and returns its account (used by the sign-in activity). */
    public static Bundle signInLocalUser(Context context, String serverClientId) {
        prefs(context).edit().putBoolean("signed_in", true).apply();
        return localAccount(context, serverClientId).toBundle();
    }

    private static GoogleSignInAccount localAccount(Context context, String serverClientId) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            StringBuilder sb = new StringBuilder("1");
            for (int i = 0; i < 20; i++) {
                sb.append(RANDOM.nextInt(10));
            }
            id = sb.toString();
            prefs.edit().putString("id", id).apply();
        }
        String email = "local.user@localhost";
        long now = System.currentTimeMillis() / 1000;
        String idToken;
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "accounts.google.com").put("aud", serverClientId).put("sub", id)
                    .put("email", email).put("iat", now).put("exp", now + 3600);
            idToken = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims.toString()) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new GoogleSignInAccount(id, email, "Local User", idToken);
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
