package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Outbound TCP check: for each test port the service opens a listener (RPC
 * open-tcp-port-for-test, reply [host, port]); the check connects to it and exchanges a token.
 */
public class PortCheckTask extends CheckTask {

    public static class TcpPortCheckResult {
        public final int port;
        public final boolean canOpen;
        public final boolean canCommunicate;

        public TcpPortCheckResult(int port, boolean canOpen, boolean canCommunicate) {
            this.port = port;
            this.canOpen = canOpen;
            this.canCommunicate = canCommunicate;
        }
    }

    public PortCheckTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "PortCheck");
    }

    @Override
    protected void check() throws Exception {
        for (final int port : config.getIntList("tcpTestPorts")) {
            if (isCancelled()) break;
            List<Object> reply = await(new RpcCall() {
                @Override
                public void start(GarnoLixCallback<List<Object>> callback) {
                    client.openTcpPortForTest(port, callback);
                }
            }, timeoutMs() * 2);
            boolean canOpen = false;
            boolean canCommunicate = false;
            if (reply.size() >= 2) {
                String token = UUID.randomUUID().toString();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(String.valueOf(reply.get(0)), ((Number) reply.get(1)).intValue()), timeoutMs());
                    canOpen = true;
                    socket.setSoTimeout(timeoutMs());
                    OutputStream out = socket.getOutputStream();
                    out.write((token + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    canCommunicate = token.equals(line);
                } catch (Exception ignored) {
                }
            }
            client.reportTcpPortCheck(new TcpPortCheckResult(port, canOpen, canCommunicate));
        }
    }
}
