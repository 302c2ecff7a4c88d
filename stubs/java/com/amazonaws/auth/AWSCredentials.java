/* Stand-in for the AWS SDK for Android (aws-android-sdk-core): an access key pair. */
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();
    String getAWSSecretKey();
}
