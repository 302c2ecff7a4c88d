/*
 * Reports the results of network checks for one analysis to the backend. Most reports pack a
 * result into a JSON body and queue it on HttpApi as a named command tagged with the client id and
 * the current analysis id; a few calls use the inherited session RPC or a single HttpApi request
 * instead. When anonymize is on, IP addresses in fields and in free text are replaced by random
 * substitutes through a map kept for this object's lifetime, so one real address always gets the
 * same substitute, and MAC-shaped text is zeroed. Each command carries the analysis id current
 * when it is queued, so setAnalysisId should come first.
 */
package com.garnolix.androidsdk.protocol;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.config.ClientConfig;
import com.garnolix.androidsdk.tasks.checks.DnsQuery;
import com.garnolix.androidsdk.tasks.checks.HttpProbeTask;
import com.garnolix.androidsdk.tasks.checks.PortCheckTask;
import com.garnolix.androidsdk.helpers.ConnectivityChecker;
import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.helpers.HttpFetcher;
import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.helpers.ServerInfo;
import com.garnolix.androidsdk.helpers.SpeedTester;
import com.garnolix.androidsdk.helpers.SsdpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeClient extends BaseClient {

    /**
     * Attached to every queued command; it is null until setAnalysisId is called.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String analysisId;

    /**
     * False by default; while it is false, mapIp, mapIpsInText and maskMacs return their input
     * unchanged.
     */
    private boolean anonymize;

    private final Pattern ipv4Pattern = Pattern.compile("([1-9][0-9]{0,2}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})");

    /**
     * Maps each real address to its substitute; entries are never removed, so substitutes stay the
     * same across reports.
     */
    private Map<String, String> ipMap = new HashMap<>();
    /**
     * Every substitute handed out so far; it keeps two real addresses from sharing one and lets
     * mapIpsInText recognise text it has already rewritten.
     */
    private Set<String> usedIps = new HashSet<>();

    /**
     * Returns the substitute for ip, creating one on first use by drawing random addresses until
     * an unused one appears. Null input, or anonymization turned off, returns ip as given.
     */
    private String mapIp(String ip) {
        if (anonymize && ip != null) {
            // generate random ip
            while (! ipMap.containsKey(ip)) {
                String newIp = randomIp();
                if (! usedIps.contains(newIp)) {
                    ipMap.put(ip, newIp);
                    usedIps.add(newIp);
                }
            }
            ip = ipMap.get(ip);
        }

        return ip;
    }

    private String mapIpsInText(String text) {
        if (! anonymize) return text;

        if (text == null) return null;

        int maxIterations = 100;

        for (int iteration = 0; iteration < maxIterations; iteration++) {
            // Each pass matches against the text as it stood when the pass began. Every whole
            // occurrence of that address in the new text is then rewritten at once.
            Matcher matcher = ipv4Pattern.matcher(text);
            if (! matcher.find()) break;
            do {
                String ip = matcher.group();
                // Hitting an address that is already a substitute ends the whole method, not just
                // this pass.
                if (usedIps.contains(ip)) return text;

                String newText = text.replaceAll("(?<![0-9])" + Pattern.quote(ip) + "(?![0-9])", Matcher.quoteReplacement(mapIp(ip)));
                text = newText;

            } while (matcher.find());
        }

        return text;
    }

    /**
     * Overwrites every group of six hex pairs joined by colons or hyphens with zeros, e.g.
     * AA-BB-CC-DD-EE-FF becomes 00:00:00:00:00:00.
     */
    private String maskMacs(String text) {
        if (! anonymize) return text;

        return text.replaceAll("[0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}", "00:00:00:00:00:00"); // MAC address
    }

    /**
     * Each octet is a rounded Math.random()*255, giving 0 to 255, with 0 and 255 half as likely as
     * other values.
     */
    private static String randomIp()
    {
        return Math.round(Math.random() * 255) + "." +
                Math.round(Math.random() * 255) + "." +
                Math.round(Math.random() * 255) + "." +
                Math.round(Math.random() * 255);
    }

    public RealtimeClient(Context context, ClientConfig clientConfig, HttpApi httpApi, String apiKey, UUID clientId) {
        super(context, clientConfig, httpApi, apiKey, clientId, "RealtimeClient");
    }

    //<editor-fold desc="Command Handlers">
    @Override
    public void onAnalysisStart() {

    }

    @Override
    public void onDeviceScanResult(DeviceScanner.ScanResult result) {

    }
    //</editor-fold>

    //<editor-fold desc="Report Functions">
    @Override
    public void reportSocketBytesSent(int bytesSent, long timestamp) {
        // In this and the other reports, a JSONException from put is ignored, so the failed key is
        // left out and the body is still queued.
        JSONObject body = new JSONObject();
        try {
            body.put("socket-connection-bytes-sent", bytesSent);
            body.put("socket-connection-bytes-sent-timestamp", timestamp);
        } catch (JSONException ignored) {
        }
        // Queued with no callback, so the bulk reply is not delivered for this command.
        httpApi.enqueue("socket-connection-bytes-sent-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportSocketBytesReceived(int bytesReceived, long timestamp) {
        JSONObject body = new JSONObject();
        try {
            body.put("socket-connection-bytes-received", bytesReceived);
            body.put("socket-connection-bytes-received-timestamp", timestamp);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("socket-connection-bytes-received-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportTcpPortCheck(PortCheckTask.TcpPortCheckResult result) {
        JSONObject body = new JSONObject();
        try {
            body.put("tcp-port-check-result-port", result.port);
            body.put("tcp-port-check-result-can-open", result.canOpen);
            body.put("tcp-port-check-result-can-communicate", result.canCommunicate);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("tcp-port-check-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportUdpPortCheck(HttpProbeTask.UdpPortCheckResult result) {
        JSONObject body = new JSONObject();
        try {
            body.put("udp-port-check-result-port", result.port);
            body.put("udp-port-check-result-can-communicate", result.canCommunicate);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("udp-port-check-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportMdnsQuery(NsdWrapper.MdnsQueryResult result) {
        JSONObject body = new JSONObject();
        JSONObject txtRecords = new JSONObject();
        try {
            // TXT records are copied key by key without any mapping.
            for (String key : result.txtRecords.keySet()) {
                txtRecords.put(key, result.txtRecords.get(key));
            }
            // Only the address is mapped; hostname, service name and type are sent as received.
            body.put("mdns-query-result-ip", mapIp(result.ip));
            body.put("mdns-query-result-hostname", result.hostname);
            body.put("mdns-query-result-service-name", result.serviceName);
            body.put("mdns-query-result-service-type", result.serviceType);
            body.put("mdns-query-result-txt-records", txtRecords);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("mdns-query-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportHttpResult(HttpFetcher.HttpResult result) {
        JSONObject body = new JSONObject();
        JSONObject resultJson = new JSONObject();
        JSONObject headerObj = new JSONObject();
        try {
            // Header values are copied as they are; only the body text below is anonymized.
            for (String key : result.headers.keySet()) {
                headerObj.put(key, result.headers.get(key));
            }

            resultJson.put("resultCode", result.resultCode);
            resultJson.put("headerObj", headerObj);
            // Addresses are rewritten before MAC groups are masked.
            resultJson.put("bodyString", maskMacs(mapIpsInText(result.body)));

            body.put("http-result-ip", mapIp(result.ip));
            body.put("http-result", resultJson);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("http-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportSpeedTest(SpeedTester.SpeedTestResult speedTestResult) {
        JSONObject body = new JSONObject();
        try {
            body.put("speed-test-result", speedTestResult.toJson());
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("speed-test-result", clientId, analysisId, body, null);
    }

    @Override
    public void reportWifiInfo(NetworkInfo2 networkInfo) {
        JSONArray jsonArray = new JSONArray();
        for (NetworkInfo2.WifiNetworkInfo2 network : networkInfo.getAllNetworks()) {
            JSONObject networkJson = network.toJson();
            if (networkJson.has("ipAddress")) {
                try {
                    // optString with a null fallback hands mapIp a null for a JSON null value, and
                    // mapIp returns null unchanged.
                    networkJson.put("ipAddress", mapIp(networkJson.optString("ipAddress", null)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (networkJson.has("dnsServerList")) {
                networkJson.remove("dnsServerList");
            }
            if (networkJson.has("gatewayIpAddress")) {
                try {
                    networkJson.put("gatewayIpAddress", mapIp(networkJson.optString("gatewayIpAddress", null)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonArray.put(networkJson);
        }
        JSONObject body = new JSONObject();
        try {
            JSONObject connectedJson = networkInfo.getConnectedNetwork().toJson();
            if (connectedJson.has("ipAddress")) {
                try {
                    connectedJson.put("ipAddress", mapIp(connectedJson.optString("ipAddress", null)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (connectedJson.has("gatewayIpAddress")) {
                try {
                    connectedJson.put("gatewayIpAddress", mapIp(connectedJson.optString("gatewayIpAddress", null)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            body.put("connected-result", connectedJson);
            body.put("all-results", jsonArray);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("wifi-information-result", clientId, analysisId, body, null);
    }
    //</editor-fold>

    //<editor-fold desc="Requests and Reports">

    public void setAnalysisId(String analysisId) {
        // Applies to commands queued after this call; commands already queued keep the id they
        // were given.
        this.analysisId = analysisId;
    }

    /**
     * Calls the identify RPC with the arguments [analysisId, {ip, port}]. The callback gets the
     * reply's first element when it is a Boolean, and false when the reply is empty or holds
     * anything else. The host is sent unmapped.
     */
    public void identifyDevice(String host, int port, GarnoLixCallback<Boolean> callback) {
        try {
            JSONObject endpoint = new JSONObject();
            endpoint.put("ip", host);
            endpoint.put("port", port);
            List<Object> list = new ArrayList<>();
            list.add(analysisId);
            list.add(endpoint);
            session.rpc.call("identify", list, new GarnoLixCallback<List<Object>>() {
                @Override
                public void onResponse(List<Object> reply) {
                    if (reply.size() == 0) callback.onResponse(false);
                    else if (reply.get(0) instanceof Boolean) callback.onResponse((Boolean) reply.get(0));
                    else callback.onResponse(false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent as a single HttpApi request and not through the bulk queue.
     */
    public void trackEvent(String eventName, GarnoLixCallback<Boolean> callback) {
        httpApi.sendUserEvent(clientId, eventName, callback);
    }

    public void reportTraceroute(String host, String result) {
        JSONObject body = new JSONObject();
        try {
            body.put("traceroute-hostname", host);
            body.put("traceroute-result", result);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("traceroute-result", clientId, analysisId, body, null);
    }

    public void reportUpnpCommand(String command, String response, long timestamp) {
        JSONObject body = new JSONObject();
        try {
            body.put("upnp-command-result-command", command);
            body.put("upnp-command-result-response", response);
            body.put("upnp-command-result-timestamp", timestamp);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("upnp-command-result", clientId, analysisId, body, null);
    }

    public void reportStatusObject(String name, String body, String timestamp) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status-object-result-name", name);
            jsonObject.put("status-object-result-body", body);
            // The third argument is stored under the path key, whatever its name suggests.
            jsonObject.put("status-object-result-path", timestamp);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("status-object-result", clientId, analysisId, jsonObject, null);
    }

    /**
     * The optional keys are added only when their arguments are non-null, so the server sees them
     * as absent rather than null.
     */
    public void reportDnsResult(String hostname, String result, String customServer, String expectedReverseResult) {
        JSONObject body = new JSONObject();
        try {
            body.put("dns-hostname", hostname);
            body.put("dns-result", result);

            if (customServer != null)
                body.put("dns-custom-server", customServer);

            if (expectedReverseResult != null)
                body.put("dns-expected-reverse-result", expectedReverseResult);

        } catch (JSONException ignored) {
        }
        httpApi.enqueue("dns-result", clientId, analysisId, body, null);
    }

    public void reportNetworkMapTraceroute(String ip, String name, List<String> traceroute) {
        JSONObject body = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            for (String hop : traceroute)
                ja.put(hop);

            body.put("network-map-traceroute-result-ip", ip);
            body.put("network-map-traceroute-result-name", name);
            body.put("network-map-traceroute-result-traceroute", ja);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("network-map-traceroute-result", clientId, analysisId, body, null);
    }

    /**
     * The target is mapped, and every Integer in the list is unboxed, so the list must not contain
     * null.
     */
    public void reportLocalDevicePing(String target, String name, boolean isTCP, List<Integer> pingBlasterResult) {
        JSONObject body = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int pingResult : pingBlasterResult)
            jsonArray.put(pingResult);

        try {
            body.put("local-device-ping-blaster-target", mapIp(target));
            body.put("local-device-ping-blaster-result", jsonArray);
            body.put("local-device-ping-blaster-is-tcp", isTCP);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("local-device-ping-blaster-result", clientId, analysisId, body, null);
    }

    public void reportHnapResults(String ip, List<ServerInfo.HnapResult> hnapResults) {
        JSONObject body = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            for (ServerInfo.HnapResult hnapResult : hnapResults)
                ja.put(hnapResult.toJson());

            body.put("hnap-results-ip", mapIp(ip));
            body.put("hnap-results", ja);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("hnap-results", clientId, analysisId, body, null);
    }

    public void reportPingBlaster(String target, boolean isTCP, List<Integer> pingBlasterResult) {
        JSONObject body = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int pingResult : pingBlasterResult)
            jsonArray.put(pingResult);

        try {
            // Unlike in reportLocalDevicePing, the target here is sent without mapping.
            body.put("ping-blaster-target", target);
            body.put("ping-blaster-result", jsonArray);
            body.put("ping-blaster-is-tcp", isTCP);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("ping-blaster-result", clientId, analysisId, body, null);
    }

    public void reportConnectivityCheck(List<ConnectivityChecker.ConnectivityResult> resultList) {
        JSONArray jsonArray = new JSONArray();
        for (ConnectivityChecker.ConnectivityResult result : resultList)
            jsonArray.put(result.toJson());

        JSONObject body = new JSONObject();
        try {
            body.put("connectivity-check-result-list", jsonArray);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("connectivity-check-result", clientId, analysisId, body, null);
    }

    /**
     * Queues one ssdp-query-result command per result and then a single ssdp-query-complete
     * command with the mapped gateway, so in the queue the completion always comes after the
     * results.
     */
    public void reportSsdpResults(List<SsdpHelper.SsdpResult> ssdpResults, String gateway) {
        for (SsdpHelper.SsdpResult ssdpResult : ssdpResults) {
            JSONObject body = new JSONObject();
            try {
                JSONObject result = ssdpResult.toJson();
                // getString throws when query is absent; the body is then left empty but is still
                // queued.
                result.put("query", maskMacs(mapIpsInText(result.getString("query"))));
                body.put("ssdp-query-result", result);
            } catch (JSONException ignored) {
            }
            httpApi.enqueue("ssdp-query-result", clientId, analysisId, body, null);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("router-ip", mapIp(gateway));
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("ssdp-query-complete", clientId, analysisId, body, null);
    }

    /**
     * Addresses are mapped, but MAC values are sent as given; only free text goes through
     * maskMacs.
     */
    public void reportArpCache(Map<String, String> arpTable) {
        JSONObject body = new JSONObject();
        JSONObject arpCache = new JSONObject();
        try {
            for (String ip : arpTable.keySet()) {
                String mac = arpTable.get(ip);
                arpCache.put(mapIp(ip), mac);
            }
            body.put("arp-cache-result", arpCache);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("arp-cache-result", clientId, analysisId, body, null);
    }

    public void updateUserProperty(Map<String, String> map, GarnoLixCallback<Boolean> callback) {
        httpApi.sendUserProperty(clientId, map, callback);
    }

    public void requestWifiPasswordDetails(Set<String> specialChars, int length) {
        // Sent with a null callback, so the outcome is not reported.
        httpApi.sendWifiPasswordDetails(clientId, specialChars, length, null);
    }

    /**
     * Asks the server over RPC to open the port and passes the raw reply list to the callback.
     */
    public void openUdpPortForTest(int port, GarnoLixCallback<List<Object>> callback) {
        List<Object> args = new ArrayList<>();
        args.add(port);
        session.rpc.call("open-udp-port-for-test", args, callback);
    }

    /**
     * Uses a single request with a 10 s timeout that returns only the nested config object, or
     * null.
     */
    public void fetchClientConfig(GarnoLixCallback<JSONObject> callback) {
        httpApi.getClientConfig(callback);
    }

    public void reportAnalysisTerminated(String reason) {
        JSONObject body = new JSONObject();
        try {
            body.put("analysis-terminated-reason", reason);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("analysis-terminated", clientId, analysisId, body, null);
    }

    public void reportTaskState(String name, String state) {
        JSONObject body = new JSONObject();
        try {
            body.put("task-state-result-name", name);
            body.put("task-state-result-state", state);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("task-state-result", clientId, analysisId, body, null);
    }

    public void reportBroadcastResult(String ip, String port, String base64Data) {
        JSONObject body = new JSONObject();
        try {
            body.put("broadcast-result-ip", mapIp(ip));
            body.put("broadcast-result-port", port);
            body.put("broadcast-result-base64-data", base64Data);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("broadcast-result", clientId, analysisId, body, null);
    }

    public void reportIpToHostname(Map<String, List<String>> ipToName) {
        JSONObject body = new JSONObject();
        JSONObject ipToHostname = new JSONObject();
        try {
            // Each address key is mapped, and its hostnames are copied in list order without
            // mapping.
            for (String ip : ipToName.keySet()) {
                List<String> names = ipToName.get(ip);
                JSONArray jsonArray = new JSONArray();
                for (String name : names)
                    jsonArray.put(name);

                ipToHostname.put(mapIp(ip), jsonArray);
            }
            body.put("ip-to-hostname-result", ipToHostname);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("ip-to-hostname-result", clientId, analysisId, body, null);
    }

    public void reportBatterySaverToggled() {
        JSONObject body = new JSONObject();
        // An empty body: the command name alone marks the event.
        httpApi.enqueue("battery-saver-toggled", clientId, analysisId, body, null);
    }

    /**
     * Sends an empty argument list and passes the raw RPC reply to the callback.
     */
    public void fetchUdpHostAndPort(GarnoLixCallback<List<Object>> callback) {
        List<Object> args = new ArrayList<>();
        session.rpc.call("get-udp-host-and-port-for-session-test", args, callback);
    }

    public void reportTcpDeviceIdentification(String ip, String json) {
        JSONObject body = new JSONObject();
        try {
            body.put("tcp-device-identification-result-host", mapIp(ip));
            body.put("tcp-device-identification-result-identifier", json);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("tcp-device-identification-result", clientId, analysisId, body, null);
    }

    /**
     * Does nothing when there is no session or RPC; otherwise it sends a one-way message with no
     * reply handler.
     */
    public void finishAnalysis() {
        if (session != null && session.rpc != null)
            session.rpc.send("finish-analysis", new ArrayList<Object>());
    }

    /**
     * Queued like any report, so it is sent only after everything queued before it; the empty
     * callback receives the bulk reply and ignores it.
     */
    public void completeAnalysis() {
        httpApi.enqueue("complete", clientId, analysisId, new JSONObject(), new GarnoLixCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        });
    }

    public void onAnalysisClosed() {

    }

    /**
     * Reports the timeout measured on the port together with the maximum timeout tried and whether
     * communication worked.
     */
    public void reportUdpSessionTimeout(int port, int timeout, boolean canCommunicate, int maxTimeout) {
        JSONObject body = new JSONObject();
        try {
            body.put("udp-session-timeout-port", port);
            body.put("udp-session-timeout", timeout);
            body.put("udp-session-timeout-can-communicate", canCommunicate);
            body.put("udp-session-timeout-max-timeout", maxTimeout);
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("udp-session-timeout-result", clientId, analysisId, body, null);
    }

    /**
     * Asks the server over RPC to open the TCP port and passes the raw reply list to the callback.
     */
    public void openTcpPortForTest(int port, GarnoLixCallback<List<Object>> callback) {
        List<Object> args = new ArrayList<>();
        args.add(port);
        session.rpc.call("open-tcp-port-for-test", args, callback);
    }

    /**
     * Registers this client's id with the backend through a single HttpApi request.
     */
    public void createClient(GarnoLixCallback<Boolean> callback) {
        httpApi.createClient(clientId, callback);
    }

    @Override
    public void reportDnsQuery(DnsQuery.DnsQueryResult dnsQueryResult) {
        JSONObject body = new JSONObject();
        try {
            body.put("dns-query-result", dnsQueryResult.toJson());
        } catch (JSONException ignored) {
        }
        httpApi.enqueue("dns-query-result", clientId, analysisId, body, null);
    }

    /**
     * Affects only reports made afterwards; substitutes already created stay in the map.
     */
    public void setAnonymize(boolean anonymize) {
        this.anonymize = anonymize;
    }

    //</editor-fold>
}
