/* Stand-in for the AWS SDK for Android (aws-android-sdk-core): temporary credentials with a session token. */
package com.amazonaws.auth;

public interface AWSSessionCredentials extends AWSCredentials {
    String getSessionToken();
}
