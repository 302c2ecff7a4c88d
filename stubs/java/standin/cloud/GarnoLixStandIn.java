/* Stand-in for the Wi-Fi diagnostics service the SDK in com.garnolix.androidsdk talks to: its
 * HTTP API under /api on CloudServer, the RPC session server (JSON lines over TCP), and the test
 * endpoints its checks measure against (UDP responder for DNS, mDNS, SSDP and the UDP tests, a
 * TCP echo). Everything listens on 127.0.0.1; the scan config it hands out points every check at
 * these endpoints. Results are kept per analysis and summarised by report(). Not part of the app. */
package standin.cloud;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GarnoLixStandIn {

    private static final String MDNS_TYPE = "_http._tcp.local";
    private static final String MDNS_INSTANCE = "Diagnostics stand-in." + MDNS_TYPE;
    private static final String MDNS_HOST = "standin.local";

    private final CloudServer http;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final ServerSocket rpcSocket;
    private final ServerSocket echoSocket;
    private final DatagramSocket udpSocket;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);

    /** analysisId -> {"clientId", "request", "commands": [...], "finished"} */
    private final Map<String, JSONObject> analyses = new ConcurrentHashMap<>();
    /** clientId -> {"properties", "events", "photos", "exceptions", "passwordDetails"} */
    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    private volatile String latestAnalysisId;

    public GarnoLixStandIn(CloudServer http) throws IOException {
        this.http = http;
        rpcSocket = new ServerSocket(0, 50, loopback);
        echoSocket = new ServerSocket(0, 50, loopback);
        udpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        addRoutes();
        daemon(this::acceptRpc);
        daemon(this::acceptEcho);
        daemon(this::serveUdp);
    }

    public String getApiUrl() {
        return http.getBaseUrl() + "/api";
    }

    public String getLatestAnalysisId() {
        return latestAnalysisId;
    }

    /** The commands received for an analysis, in order. */
    public List<JSONObject> commands(String analysisId) {
        JSONObject analysis = analyses.get(analysisId);
        List<JSONObject> list = new ArrayList<>();
        if (analysis == null) return list;
        synchronized (analysis) {
            JSONArray commands = analysis.optJSONArray("commands");
            for (int i = 0; i < commands.length(); i++) list.add(commands.optJSONObject(i));
        }
        return list;
    }

    public JSONObject client(String clientId) {
        return clients.get(clientId);
    }

    public void close() {
        scheduler.shutdownNow();
        udpSocket.close();
        try {
            rpcSocket.close();
            echoSocket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "garnolix-standin");
        thread.setDaemon(true);
        thread.start();
    }

    private static JSONObject ok(boolean success) throws Exception {
        return new JSONObject().put("success", success);
    }

    private JSONObject clientRecord(String clientId) throws Exception {
        return clients.computeIfAbsent(clientId, id -> {
            JSONObject o = new JSONObject();
            try {
                o.put("properties", new JSONObject()).put("events", new JSONArray()).put("photos", new JSONArray())
                        .put("exceptions", new JSONArray()).put("passwordDetails", new JSONArray());
            } catch (Exception ignored) {
            }
            return o;
        });
    }

    private static String uuid(String value) {
        return UUID.fromString(value).toString();
    }

    // ---------------------------------------------------------------- HTTP API

    private void addRoutes() {
        http.route("GET", "/api/config", r -> CloudServer.Reply.json(200, new JSONObject().put("config", scanConfig())));
        http.route("POST", "/api/create-client", r -> {
            clientRecord(uuid(r.json().getString("clientId")));
            return CloudServer.Reply.json(200, ok(true));
        });
        http.route("POST", "/api/analysis", r -> {
            JSONObject body = r.json();
            String id = UUID.randomUUID().toString();
            JSONObject analysis = new JSONObject().put("clientId", uuid(r.header("X-RT-CLIENT-ID"))).put("request", body)
                    .put("commands", new JSONArray()).put("finished", false);
            analyses.put(id, analysis);
            latestAnalysisId = id;
            return CloudServer.Reply.json(200, new JSONObject().put("analysisId", id));
        });
        http.route("PUT", "/api/analysis/handle-bulk", r -> {
            String id = r.header("X-RT-ANALYSIS-ID");
            JSONArray list = r.json().getJSONArray("commandList");
            JSONObject analysis = analyses.computeIfAbsent(id == null ? "" : id, k -> new JSONObject());
            synchronized (analysis) {
                if (!analysis.has("commands")) analysis.put("commands", new JSONArray());
                for (int i = 0; i < list.length(); i++) analysis.getJSONArray("commands").put(list.getJSONObject(i));
            }
            return CloudServer.Reply.json(200, ok(true));
        });
        http.route("GET", "/api/generate-username", r -> {
            String clientId = uuid(r.query.get("clientId"));
            return CloudServer.Reply.json(200, new JSONObject().put("username", "wifi-" + Integer.toHexString(clientId.hashCode())));
        });
        http.route("POST", "/api/user-event", r -> {
            JSONObject body = r.json();
            clientRecord(uuid(body.getString("clientId"))).getJSONArray("events").put(body.getString("eventName"));
            return CloudServer.Reply.json(200, ok(true));
        });
        http.route("PUT", "/api/user-property", r -> {
            JSONObject body = r.json();
            JSONObject properties = clientRecord(uuid(body.getString("clientId"))).getJSONObject("properties");
            JSONObject obj = body.getJSONObject("obj");
            for (java.util.Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, obj.get(key));
            }
            return CloudServer.Reply.json(200, ok(true));
        });
        http.route("PUT", "/api/wifi-password-details", r -> {
            JSONObject body = r.json();
            clientRecord(uuid(body.getString("clientId"))).getJSONArray("passwordDetails").put(body.getJSONObject("obj"));
            return CloudServer.Reply.json(200, ok(true));
        });
        http.route("POST", "/api/track-client-exception", r -> {
            Map<String, String> form = CloudServer.parseForm(r.text());
            clientRecord(uuid(form.get("clientId"))).getJSONArray("exceptions").put(new JSONObject(form));
            return CloudServer.Reply.text(200, "OK");
        });
        http.route("POST", "/api/user-photo", r -> {
            JSONObject body = r.json();
            byte[] photo = Base64.getMimeDecoder().decode(body.getString("base64"));
            clientRecord(uuid(body.getString("clientId"))).getJSONArray("photos").put(photo.length);
            return CloudServer.Reply.json(200, ok(photo.length > 0));
        });
        http.route("GET", "/api/server-list", r -> CloudServer.Reply.json(200, new JSONObject().put("serverList",
                new JSONArray().put(new JSONObject().put("name", "standin-rpc").put("host", "127.0.0.1").put("port", rpcSocket.getLocalPort())))));
        http.route("GET", "/api/connectivity-check", r -> new CloudServer.Reply(204, "text/plain", new byte[0]));
        http.route("GET", "/api/whoami", r -> CloudServer.Reply.json(200, new JSONObject().put("ip", r.remoteAddress)
                .put("provider", InetAddress.getByName(r.remoteAddress).isLoopbackAddress() ? "loopback" : "unknown")));
        http.route("GET", "/api/speed-test", r -> {
            int bytes = Math.min(Integer.parseInt(r.query.getOrDefault("bytes", "0")), 64 * 1024 * 1024);
            byte[] data = new byte[bytes];
            new Random().nextBytes(data);
            return new CloudServer.Reply(200, "application/octet-stream", data);
        });
        http.route("POST", "/api/speed-test", r -> CloudServer.Reply.json(200, new JSONObject().put("received", r.body.length)));
        http.route("GET", "/api/upnp/device.xml", r -> new CloudServer.Reply(200, "text/xml", ("<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Diagnostics stand-in gateway</friendlyName>"
                + "<UDN>uuid:" + UUID.nameUUIDFromBytes(("standin:" + http.getPort()).getBytes(StandardCharsets.UTF_8)) + "</UDN>"
                + "<presentationURL>http://" + r.header("Host") + "/</presentationURL>"
                + "</device></root>").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The scan config: every check on, each aimed at this stand-in on 127.0.0.1.
     */
    private JSONObject scanConfig() throws Exception {
        String base = http.getBaseUrl();
        String udp = "127.0.0.1:" + udpSocket.getLocalPort();
        JSONObject checks = new JSONObject();
        for (String check : new String[]{"internetCheck", "dnsLookup", "speedTest", "portProbe", "traceroute", "bandwidth",
                "serviceDiscovery", "nsd", "wifiScan", "serviceScan", "wifiSignal", "carrier", "dnsQuery", "directPing", "dhcp",
                "deviceFingerprint", "resolvedServices", "localDevices", "portCheck", "httpProbe", "arp", "hostDiscovery",
                "localServices", "gateway"}) {
            checks.put(check, true);
        }
        return new JSONObject()
                .put("checks", checks)
                .put("analysisTimeoutSeconds", 240)
                .put("quickScanTimeoutSeconds", 30)
                .put("timeoutMs", 1500)
                .put("anonymize", false)
                .put("connectivityUrls", new JSONArray().put(base + "/api/connectivity-check"))
                .put("dnsHostnames", new JSONArray().put("localhost"))
                .put("dnsServers", new JSONArray().put(udp))
                .put("dnsQueryNames", new JSONArray().put("diagnostics.standin.test").put("missing.invalid"))
                .put("speedTestUrl", base + "/api/speed-test")
                .put("speedTestBytes", 2 * 1024 * 1024)
                .put("tracerouteHosts", new JSONArray().put("127.0.0.1"))
                .put("tracerouteMaxHops", 4)
                .put("bandwidthHost", "127.0.0.1")
                .put("bandwidthPort", echoSocket.getLocalPort())
                .put("bandwidthDurationMs", 1000)
                .put("ssdpAddress", "127.0.0.1")
                .put("ssdpPort", udpSocket.getLocalPort())
                .put("ssdpWaitMs", 500)
                .put("mdnsAddress", "127.0.0.1")
                .put("mdnsPort", udpSocket.getLocalPort())
                .put("mdnsServiceTypes", new JSONArray().put(MDNS_TYPE))
                .put("mdnsWaitMs", 500)
                .put("serviceScanPorts", new JSONArray().put(http.getPort()).put(echoSocket.getLocalPort()))
                .put("hostDiscoveryPorts", new JSONArray().put(http.getPort()))
                .put("hostDiscoveryMaxHosts", 16)
                .put("hostDiscoveryTimeoutMs", 300)
                .put("tcpTestPorts", new JSONArray().put(443).put(8443))
                .put("udpTestPorts", new JSONArray().put(3478))
                .put("udpSessionDelaysMs", new JSONArray().put(100).put(300))
                .put("httpProbeUrls", new JSONArray().put(base + "/api/whoami"))
                .put("carrierUrl", base + "/api/whoami")
                .put("gatewayHttpPort", http.getPort())
                .put("pingCount", 3)
                .put("wifiScanWaitMs", 200);
    }

    // ---------------------------------------------------------------- RPC sessions

    private void acceptRpc() {
        while (!rpcSocket.isClosed()) {
            try {
                Socket socket = rpcSocket.accept();
                daemon(() -> session(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        JSONObject hello = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject frame = new JSONObject(line);
                String type = frame.optString("type");
                if (type.equals("hello")) {
                    hello = frame;
                } else if (type.equals("flag") && hello != null) {
                    hello.getJSONObject("flags").put(frame.getString("name"), frame.getBoolean("value"));
                } else if (type.equals("send") || type.equals("call")) {
                    JSONArray result = call(hello, frame.getString("method"), frame.optJSONArray("args"));
                    if (type.equals("call")) {
                        out.write(new JSONObject().put("type", "result").put("id", frame.getInt("id")).put("result", result).toString());
                        out.write('\n');
                        out.flush();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private JSONArray call(JSONObject hello, String method, JSONArray args) throws Exception {
        switch (method) {
            case "identify": {
                // Known devices are the stand-in's own endpoints.
                JSONObject device = args.getJSONObject(1);
                int port = device.getInt("port");
                boolean known = InetAddress.getByName(device.getString("ip")).isLoopbackAddress()
                        && (port == http.getPort() || port == echoSocket.getLocalPort() || port == rpcSocket.getLocalPort());
                return new JSONArray().put(known);
            }
            case "open-tcp-port-for-test":
                return new JSONArray().put("127.0.0.1").put(openTcpTestPort(args.getInt(0)));
            case "open-udp-port-for-test":
            case "get-udp-host-and-port-for-session-test":
                return new JSONArray().put("127.0.0.1").put(udpSocket.getLocalPort());
            case "finish-analysis": {
                String clientId = hello != null ? hello.optString("clientId") : null;
                for (JSONObject analysis : analyses.values()) {
                    if (clientId != null && clientId.equals(analysis.optString("clientId"))) {
                        synchronized (analysis) {
                            analysis.put("finished", true);
                        }
                    }
                }
                return new JSONArray().put(true);
            }
            default:
                return new JSONArray().put(false).put("unknown method " + method);
        }
    }

    /**
     * Listens on the asked port, or on a free one when that cannot be bound, for one connection
     * that it echoes one line to; returns the port.
     */
    private int openTcpTestPort(int wanted) throws IOException {
        ServerSocket server;
        try {
            server = new ServerSocket(wanted, 1, loopback);
        } catch (IOException e) {
            server = new ServerSocket(0, 1, loopback);
        }
        final ServerSocket listener = server;
        listener.setSoTimeout(10000);
        daemon(() -> {
            try (ServerSocket l = listener; Socket s = l.accept()) {
                s.setSoTimeout(5000);
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {
            }
        });
        return listener.getLocalPort();
    }

    // ---------------------------------------------------------------- TCP echo

    private void acceptEcho() {
        while (!echoSocket.isClosed()) {
            try {
                Socket socket = echoSocket.accept();
                daemon(() -> {
                    try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- UDP: DNS, mDNS, SSDP, UDP tests

    private void serveUdp() {
        byte[] buffer = new byte[9000];
        while (!udpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                String text = new String(data, StandardCharsets.ISO_8859_1);
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                if (text.startsWith("M-SEARCH")) {
                    reply(ssdpAnswer(text).getBytes(StandardCharsets.UTF_8), from, 0);
                } else if (text.startsWith("GLX ")) {
                    String[] parts = text.split(" ", 3);
                    reply(parts[2].getBytes(StandardCharsets.UTF_8), from, Integer.parseInt(parts[1]));
                } else {
                    byte[] answer = DnsAnswer.answer(data, this::lookup);
                    if (answer != null) reply(answer, from, 0);
                }
            } catch (Exception e) {
                if (udpSocket.isClosed()) return;
            }
        }
    }

    private void reply(byte[] data, InetSocketAddress to, int delayMs) {
        scheduler.schedule(() -> {
            try {
                udpSocket.send(new DatagramPacket(data, data.length, to));
            } catch (IOException ignored) {
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private String ssdpAnswer(String request) {
        String target = "ssdp:all";
        for (String line : request.split("\r\n")) {
            if (line.toUpperCase().startsWith("ST:")) target = line.substring(3).trim();
        }
        UUID udn = UUID.nameUUIDFromBytes(("standin:" + http.getPort()).getBytes(StandardCharsets.UTF_8));
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "ST: " + target + "\r\n"
                + "USN: uuid:" + udn + "::" + target + "\r\n"
                + "LOCATION: " + http.getBaseUrl() + "/api/upnp/device.xml\r\n"
                + "SERVER: StandIn/1.0 UPnP/1.1 Diagnostics/1.0\r\n\r\n";
    }

    /**
     * Answers for one question: A for localhost, *.test and the mDNS host; PTR for 127.x
     * reverse names and the mDNS service type; SRV and TXT for the mDNS instance. Null means
     * NXDOMAIN.
     */
    private List<DnsAnswer.Record> lookup(String name, int type) {
        String n = name.toLowerCase();
        List<DnsAnswer.Record> records = new ArrayList<>();
        boolean any = type == DnsAnswer.ANY;
        if (n.equals("localhost") || n.endsWith(".test") || n.equals(MDNS_HOST)) {
            if (type == DnsAnswer.A || any) records.add(DnsAnswer.a(name, new byte[]{127, 0, 0, 1}));
            return records;
        }
        if (n.endsWith(".0.0.127.in-addr.arpa")) {
            String last = n.substring(0, n.indexOf('.'));
            if (type == DnsAnswer.PTR || any) records.add(DnsAnswer.ptr(name, last.equals("1") ? "localhost" : "host-" + last + ".standin.test"));
            return records;
        }
        if (n.equals(MDNS_TYPE.toLowerCase())) {
            if (type == DnsAnswer.PTR || any) records.add(DnsAnswer.ptr(name, MDNS_INSTANCE));
            return records;
        }
        if (n.equals(MDNS_INSTANCE.toLowerCase())) {
            if (type == DnsAnswer.SRV || any) records.add(DnsAnswer.srv(name, http.getPort(), MDNS_HOST));
            if (type == DnsAnswer.TXT || any) records.add(DnsAnswer.txt(name, "path=/api", "port=" + http.getPort()));
            if (any) records.add(DnsAnswer.a(MDNS_HOST, new byte[]{127, 0, 0, 1}));
            return records;
        }
        return n.endsWith(".local") ? Collections.<DnsAnswer.Record>emptyList() : null;
    }

    // ---------------------------------------------------------------- results

    /**
     * What the service makes of an analysis, computed from the commands the SDK sent.
     */
    public JSONObject report(String analysisId) throws Exception {
        JSONObject report = new JSONObject();
        JSONObject counts = new JSONObject();
        JSONArray tasks = new JSONArray();
        java.util.TreeSet<Integer> tcpOpen = new java.util.TreeSet<>();
        java.util.TreeSet<Integer> udpOpen = new java.util.TreeSet<>();
        JSONObject dns = new JSONObject();
        int pings = 0;
        int lost = 0;
        for (JSONObject command : commands(analysisId)) {
            String name = command.getString("command");
            JSONObject body = command.optJSONObject("body");
            counts.put(name, counts.optInt(name) + 1);
            switch (name) {
                case "task-state-result":
                    if (body.optString("task-state-result-state").equals("finished")) tasks.put(body.getString("task-state-result-name"));
                    break;
                case "tcp-port-check-result":
                    if (body.getBoolean("tcp-port-check-result-can-communicate")) tcpOpen.add(body.getInt("tcp-port-check-result-port"));
                    break;
                case "udp-port-check-result":
                    if (body.getBoolean("udp-port-check-result-can-communicate")) udpOpen.add(body.getInt("udp-port-check-result-port"));
                    break;
                case "dns-query-result": {
                    JSONObject result = body.getJSONObject("dns-query-result");
                    dns.put(result.getString("hostname"), result.getInt("rcode") == 0 ? result.getJSONArray("answers") : "rcode " + result.getInt("rcode"));
                    break;
                }
                case "ping-blaster-result":
                case "local-device-ping-blaster-result": {
                    JSONArray results = body.optJSONArray(name.startsWith("local") ? "local-device-ping-blaster-result" : "ping-blaster-result");
                    for (int i = 0; results != null && i < results.length(); i++) {
                        pings++;
                        if (results.getInt(i) < 0) lost++;
                    }
                    break;
                }
                case "speed-test-result": {
                    JSONObject result = body.getJSONObject("speed-test-result");
                    report.put("downloadMbps", result.getLong("downloadBytes") * 8.0 / 1000.0 / Math.max(1, result.getLong("downloadMs")));
                    report.put("uploadConfirmed", result.getLong("uploadBytesConfirmed") == result.getLong("uploadBytes"));
                    break;
                }
                case "connectivity-check-result": {
                    JSONArray list = body.getJSONArray("connectivity-check-result-list");
                    int reachable = 0;
                    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getBoolean("reachable")) reachable++;
                    report.put("connectivityReachable", reachable + "/" + list.length());
                    break;
                }
                case "mdns-query-result":
                    report.put("mdnsService", body.getString("mdns-query-result-service-name") + " at " + body.optString("mdns-query-result-ip"));
                    break;
                default:
                    break;
            }
        }
        JSONObject analysis = analyses.get(analysisId);
        report.put("commands", counts).put("finishedTasks", tasks).put("tcpPortsOpen", new JSONArray(tcpOpen)).put("udpPortsOpen", new JSONArray(udpOpen))
                .put("dns", dns).put("pingLossPercent", pings == 0 ? -1 : 100 * lost / pings)
                .put("complete", counts.has("complete"))
                .put("finished", analysis != null && analysis.optBoolean("finished"));
        return report;
    }
}
