package com.garnolix.androidsdk.protocol;

import android.content.Context;

import com.garnolix.androidsdk.config.ClientConfig;
import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.helpers.HttpFetcher;
import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.helpers.SpeedTester;
import com.garnolix.androidsdk.tasks.checks.DnsQuery;
import com.garnolix.androidsdk.tasks.checks.HttpProbeTask;
import com.garnolix.androidsdk.tasks.checks.PortCheckTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A client of the service: the HTTP API plus an RPC session opened on first use. Subclasses
 * report the analysis results.
 */
public abstract class BaseClient {

    protected final Context context;
    protected final ClientConfig clientConfig;
    protected final HttpApi httpApi;
    protected final String apiKey;
    protected final UUID clientId;
    protected final Session session;

    public BaseClient(Context context, ClientConfig clientConfig, HttpApi httpApi, String apiKey, UUID clientId, String name) {
        this.context = context;
        this.clientConfig = clientConfig;
        this.httpApi = httpApi;
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.session = new Session(httpApi, apiKey, clientId, name, new Session.Listener() {
            @Override
            public void onOpened() {
                onAnalysisStart();
            }

            @Override
            public List<Object> onCall(String method, List<Object> args) {
                return handleCall(method, args);
            }
        });
    }

    /**
     * Flags travel with the session's hello, or at once when the session is open.
     */
    public void setFlag(String flag, boolean value) {
        session.setFlag(flag, value);
    }

    public void stopReporting() {
        session.close();
    }

    /**
     * Answers a call the server makes over the session; this client knows none.
     */
    protected List<Object> handleCall(String method, List<Object> args) {
        List<Object> reply = new ArrayList<>();
        reply.add(false);
        reply.add("unknown method " + method);
        return reply;
    }

    public abstract void onAnalysisStart();

    public abstract void onDeviceScanResult(DeviceScanner.ScanResult result);

    public abstract void reportSocketBytesSent(int bytesSent, long timestamp);

    public abstract void reportSocketBytesReceived(int bytesReceived, long timestamp);

    public abstract void reportTcpPortCheck(PortCheckTask.TcpPortCheckResult result);

    public abstract void reportUdpPortCheck(HttpProbeTask.UdpPortCheckResult result);

    public abstract void reportMdnsQuery(NsdWrapper.MdnsQueryResult result);

    public abstract void reportHttpResult(HttpFetcher.HttpResult result);

    public abstract void reportSpeedTest(SpeedTester.SpeedTestResult speedTestResult);

    public abstract void reportWifiInfo(NetworkInfo2 networkInfo);

    public abstract void reportDnsQuery(DnsQuery.DnsQueryResult dnsQueryResult);
}
