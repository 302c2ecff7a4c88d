/* Stand-in for the AWS SDK for Android (aws-android-sdk-core): an error answered by an AWS service. */
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {

    private final String errorMessage;

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
