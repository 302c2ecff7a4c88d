/* Stand-in for Login with Amazon: the access token, and the user when profile was fetched with it. */
package com.amazon.identity.auth.device.api.authorization;

public final class AuthorizeResult {

    private final String accessToken;
    private final User user;

    AuthorizeResult(String accessToken, User user) {
        this.accessToken = accessToken;
        this.user = user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }
}
