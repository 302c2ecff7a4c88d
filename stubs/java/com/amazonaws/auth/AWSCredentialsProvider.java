/* Stand-in for the AWS SDK for Android (aws-android-sdk-core): a source of credentials for the service clients. */
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
    AWSCredentials getCredentials();
    void refresh();
}
