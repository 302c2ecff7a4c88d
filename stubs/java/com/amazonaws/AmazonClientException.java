/* Stand-in for the AWS SDK for Android (aws-android-sdk-core): the client-side error that SDK calls throw. */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
