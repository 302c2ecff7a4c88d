package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.HttpFetcher;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Probes the outside: HTTP fetches of the config's probe URLs, UDP port checks against ports the
 * service opens (RPC open-udp-port-for-test), and how long an idle UDP session stays open
 * (RPC get-udp-host-and-port-for-session-test; the server answers after the requested delay).
 */
public class HttpProbeTask extends CheckTask {

    public static class UdpPortCheckResult {
        public final int port;
        public final boolean canCommunicate;

        public UdpPortCheckResult(int port, boolean canCommunicate) {
            this.port = port;
            this.canCommunicate = canCommunicate;
        }
    }

    public HttpProbeTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "HttpProbe");
    }

    @Override
    protected void check() throws Exception {
        for (String url : config.getStringList("httpProbeUrls")) {
            if (isCancelled()) return;
            try {
                client.reportHttpResult(HttpFetcher.fetch(url, timeoutMs()));
            } catch (Exception e) {
                client.reportHttpResult(HttpFetcher.failure(url, e));
            }
        }
        for (final int port : config.getIntList("udpTestPorts")) {
            if (isCancelled()) return;
            List<Object> reply = await(new RpcCall() {
                @Override
                public void start(GarnoLixCallback<List<Object>> callback) {
                    client.openUdpPortForTest(port, callback);
                }
            }, timeoutMs() * 2);
            boolean ok = reply.size() >= 2 && exchange(String.valueOf(reply.get(0)), ((Number) reply.get(1)).intValue(), 0);
            client.reportUdpPortCheck(new UdpPortCheckResult(port, ok));
        }
        List<Integer> delays = config.getIntList("udpSessionDelaysMs");
        if (delays.isEmpty() || isCancelled()) return;
        List<Object> reply = await(new RpcCall() {
            @Override
            public void start(GarnoLixCallback<List<Object>> callback) {
                client.fetchUdpHostAndPort(callback);
            }
        }, timeoutMs() * 2);
        if (reply.size() < 2) return;
        int port = ((Number) reply.get(1)).intValue();
        int maxDelay = 0;
        for (int delay : delays) {
            if (isCancelled()) return;
            boolean ok = exchange(String.valueOf(reply.get(0)), port, delay);
            if (ok) maxDelay = Math.max(maxDelay, delay);
            client.reportUdpSessionTimeout(port, delay, ok, maxDelay);
        }
    }

    /**
     * Sends a token and waits for it to come back, after delayMs when the server is asked to wait.
     */
    private boolean exchange(String host, int port, int delayMs) throws IOException {
        String token = UUID.randomUUID().toString();
        byte[] data = ("GLX " + delayMs + " " + token).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(delayMs + timeoutMs());
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            byte[] buffer = new byte[512];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals(token);
        } catch (SocketTimeoutException e) {
            return false;
        }
    }
}
