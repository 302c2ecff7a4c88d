package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSDP (UPnP discovery): sends one M-SEARCH and collects the answers that arrive in the wait
 * time.
 */
public class SsdpHelper {

    public static class SsdpResult {
        public final String ip;
        public final int port;
        public final String query;

        SsdpResult(String ip, int port, String query) {
            this.ip = ip;
            this.port = port;
            this.query = query;
        }

        /**
         * A header of the answer, or null.
         */
        public String header(String name) {
            for (String line : query.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
            return null;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("ip", ip);
                o.put("port", port);
                o.put("query", query);
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    public static List<SsdpResult> search(String address, int port, String searchTarget, int waitMs) throws IOException {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + Math.max(1, waitMs / 1000) + "\r\n"
                + "ST: " + searchTarget + "\r\n\r\n";
        List<SsdpResult> results = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = request.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
            long end = System.currentTimeMillis() + waitMs;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.toUpperCase(Locale.US).startsWith("HTTP/1.1 200")) {
                    results.add(new SsdpResult(packet.getAddress().getHostAddress(), packet.getPort(), text));
                }
            }
        }
        return results;
    }
}
