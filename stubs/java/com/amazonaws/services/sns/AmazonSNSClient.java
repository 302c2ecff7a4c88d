/*
 * Stand-in for Amazon SNS (aws-android-sdk-sns's AmazonSNSClient). Push fan-out is a server that
 * commands other machines, so nothing is sent: platform endpoints and topic subscriptions are
 * recorded in this process (shared by every client, like the service), with SNS's answers: the same
 * token gives back the same endpoint, and the same endpoint on a topic the same subscription.
 * Each call needs credentials from the provider, as a signed request would.
 */
package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {

    /** endpoint ARN by platform application ARN + token */
    private static final Map<String, String> ENDPOINTS = new LinkedHashMap<>();
    /** subscription ARN by topic ARN + protocol + endpoint */
    private static final Map<String, String> SUBSCRIPTIONS = new LinkedHashMap<>();

    private final AWSCredentialsProvider credentialsProvider;

    public AmazonSNSClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        credentialsProvider.getCredentials();
        String app = request.getPlatformApplicationArn();
        String token = request.getToken();
        if (app == null || !app.startsWith("arn:aws:sns:") || !app.contains(":app/")) {
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn");
        }
        if (token == null || token.isEmpty()) {
            throw new InvalidParameterException("Invalid parameter: Token");
        }
        synchronized (ENDPOINTS) {
            String key = app + "\n" + token;
            String arn = ENDPOINTS.get(key);
            if (arn == null) {
                arn = app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                ENDPOINTS.put(key, arn);
            }
            return new CreatePlatformEndpointResult().withEndpointArn(arn);
        }
    }

    public SubscribeResult subscribe(String topicArn, String protocol, String endpoint) {
        credentialsProvider.getCredentials();
        if (topicArn == null || !topicArn.startsWith("arn:aws:sns:")) {
            throw new InvalidParameterException("Invalid parameter: TopicArn");
        }
        synchronized (ENDPOINTS) {
            if (endpoint == null || endpoint.isEmpty() || ("application".equals(protocol) && !ENDPOINTS.containsValue(endpoint))) {
                throw new InvalidParameterException("Invalid parameter: Endpoint");
            }
            String key = topicArn + "\n" + protocol + "\n" + endpoint;
            String arn = SUBSCRIPTIONS.get(key);
            if (arn == null) {
                arn = topicArn + ":" + UUID.randomUUID();
                SUBSCRIPTIONS.put(key, arn);
            }
            return new SubscribeResult().withSubscriptionArn(arn);
        }
    }
}
