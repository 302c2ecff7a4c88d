/* Stand-in for Google Play services (play-services-auth): the signed-in account and its id token. */
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

public final class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("email", email);
        b.putString("displayName", displayName);
        b.putString("idToken", idToken);
        return b;
    }

    static GoogleSignInAccount fromBundle(Bundle b) {
        return b == null || b.getString("id") == null ? null
                : new GoogleSignInAccount(b.getString("id"), b.getString("email"), b.getString("displayName"), b.getString("idToken"));
    }
}
