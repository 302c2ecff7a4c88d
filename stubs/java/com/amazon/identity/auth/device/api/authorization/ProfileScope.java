/* Stand-in for Login with Amazon: the profile scopes. */
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {

    private ProfileScope() {
    }

    public static Scope profile() {
        return () -> "profile";
    }
}
