package com.garnolix.androidsdk;

/**
 * Decides whether the proxy client may fetch a URL on the local network for the service.
 */
public interface GarnoLixProxyHandler {

    boolean onProxyRequest(String url);
}
