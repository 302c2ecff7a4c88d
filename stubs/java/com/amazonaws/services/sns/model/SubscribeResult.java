/* Stand-in for Amazon SNS (aws-android-sdk-sns): the Subscribe answer. */
package com.amazonaws.services.sns.model;

public class SubscribeResult {

    private String subscriptionArn;

    public SubscribeResult withSubscriptionArn(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
        return this;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }
}
