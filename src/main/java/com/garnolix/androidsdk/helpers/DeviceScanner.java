package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds hosts by TCP: a host is alive when a port accepts or actively refuses the connection; a
 * timeout means no answer.
 */
public class DeviceScanner {

    public static class ScanResult {
        public final String ip;
        public boolean alive;
        public long latencyMs = -1;
        public final List<Integer> openPorts = new ArrayList<>();

        ScanResult(String ip) {
            this.ip = ip;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("ip", ip);
                o.put("alive", alive);
                o.put("latencyMs", latencyMs);
                o.put("openPorts", new JSONArray(openPorts));
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    /**
     * Round trip of one TCP connection attempt in ms (an active refusal counts as an answer), or
     * -1 when the host did not answer in time.
     */
    public static int tcpPing(String host, int port, int timeoutMs) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
        } catch (ConnectException e) {
            if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("refused")) return -1;
        } catch (IOException e) {
            return -1;
        }
        return (int) Math.max(0, (System.nanoTime() - start) / 1000000);
    }

    public static ScanResult probe(String host, List<Integer> ports, int timeoutMs) {
        ScanResult result = new ScanResult(host);
        for (int port : ports) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                result.openPorts.add(port);
                result.alive = true;
            } catch (ConnectException e) {
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("refused")) result.alive = true;
                else continue;
            } catch (IOException e) {
                continue;
            }
            long ms = (System.nanoTime() - start) / 1000000;
            if (result.latencyMs < 0 || ms < result.latencyMs) result.latencyMs = ms;
        }
        return result;
    }

    public static List<ScanResult> scan(List<String> hosts, final List<Integer> ports, final int timeoutMs) {
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<ScanResult>> futures = new ArrayList<>();
        for (final String host : hosts) {
            futures.add(pool.submit(() -> probe(host, ports, timeoutMs)));
        }
        List<ScanResult> results = new ArrayList<>();
        try {
            for (Future<ScanResult> future : futures) {
                results.add(future.get());
            }
        } catch (Exception e) {
            Logger.warn("DeviceScanner", "scan interrupted:", e);
        } finally {
            pool.shutdownNow();
        }
        return results;
    }

    /**
     * The addresses of the subnet of ip/netmask without ip itself, network and broadcast, at most
     * max of them.
     */
    public static List<String> subnetHosts(String ip, String netmask, int max) {
        long address = toLong(ip);
        long mask = toLong(netmask);
        long network = address & mask;
        long broadcast = network | (~mask & 0xffffffffL);
        List<String> hosts = new ArrayList<>();
        for (long a = network + 1; a < broadcast && hosts.size() < max; a++) {
            if (a != address) hosts.add(((a >> 24) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >> 8) & 0xff) + "." + (a & 0xff));
        }
        return hosts;
    }

    public static boolean inSubnet(String host, String ip, String netmask) {
        try {
            long mask = toLong(netmask);
            return (toLong(host) & mask) == (toLong(ip) & mask);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    private static long toLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
