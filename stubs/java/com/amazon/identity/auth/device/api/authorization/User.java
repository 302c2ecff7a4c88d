/* Stand-in for Login with Amazon: the profile of the signed-in (local) user. */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class User {

    private final String userId;
    private final String userName;
    private final String userEmail;

    User(String userId, String userName, String userEmail) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        if (AuthorizationManager.storedToken(context) == null) {
            listener.onError(new AuthError("No authenticated user", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
        } else {
            listener.onSuccess(AuthorizationManager.localUser(context));
        }
    }
}
