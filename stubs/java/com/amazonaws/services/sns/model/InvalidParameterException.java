/* Stand-in for Amazon SNS (aws-android-sdk-sns): the service's InvalidParameter error. */
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

public class InvalidParameterException extends AmazonServiceException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
