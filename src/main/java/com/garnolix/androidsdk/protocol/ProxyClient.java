package com.garnolix.androidsdk.protocol;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixProxyHandler;
import com.garnolix.androidsdk.config.ClientConfig;
import com.garnolix.androidsdk.helpers.HttpFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A session through which the service asks the phone to fetch URLs on its local network
 * ("proxy-http" calls, answered with [status, body]). Each request needs the handler's consent.
 */
public class ProxyClient {

    private final Session session;
    private GarnoLixProxyHandler proxyHandler;

    public ProxyClient(Context context, ClientConfig clientConfig, HttpApi httpApi, String apiKey, UUID clientId) {
        session = new Session(httpApi, apiKey, clientId, "ProxyClient", new Session.Listener() {
            @Override
            public void onOpened() {
            }

            @Override
            public List<Object> onCall(String method, List<Object> args) {
                return proxy(method, args);
            }
        });
    }

    private List<Object> proxy(String method, List<Object> args) {
        List<Object> reply = new ArrayList<>();
        GarnoLixProxyHandler handler = proxyHandler;
        String url = args.isEmpty() ? null : String.valueOf(args.get(0));
        if (!"proxy-http".equals(method) || url == null || handler == null || !handler.onProxyRequest(url)) {
            reply.add(-1);
            reply.add("refused");
            return reply;
        }
        try {
            HttpFetcher.HttpResult result = HttpFetcher.fetch(url, 10000);
            reply.add(result.resultCode);
            reply.add(result.body);
        } catch (Exception e) {
            reply.add(-1);
            reply.add(String.valueOf(e));
        }
        return reply;
    }

    public void connect(GarnoLixCallback<Boolean> callback) {
        session.open(callback);
    }

    public void disconnect() {
        session.close();
    }

    public void setProxyHandler(GarnoLixProxyHandler handler) {
        this.proxyHandler = handler;
    }
}
