/* Stand-in for Login with Amazon: an authorization scope. */
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
