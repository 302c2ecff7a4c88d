/* Stand-in for Login with Amazon: what a cancelled authorization reports. */
package com.amazon.identity.auth.device.api.authorization;

public final class AuthCancellation {

    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
