/*
 * Stand-in for Google Play services' sign-in activity: instead of Google's account picker it
 * signs in the local user of this device at once and returns the account to the caller.
 * Declared in the app manifest (the real AAR's manifest would bring it).
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra(GoogleSignInApi.EXTRA_CLIENT_ID);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, GoogleSignInApi.signInLocalUser(this, clientId)));
        finish();
    }
}
