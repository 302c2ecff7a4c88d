package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traceroute to each of the config's hosts with the system ping and a rising TTL. Where no ping
 * tool exists, the hop list is the direct TCP round trip to the host.
 */
public class TracerouteTask extends CheckTask {

    private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9.]+)");
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)");

    public TracerouteTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "Traceroute");
    }

    @Override
    protected void check() throws Exception {
        for (String host : config.getStringList("tracerouteHosts")) {
            if (isCancelled()) break;
            client.reportTraceroute(host, trace(host, config.getInt("tracerouteMaxHops", 16)));
        }
    }

    private String trace(String host, int maxHops) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (int ttl = 1; ttl <= maxHops && !isCancelled(); ttl++) {
            String output;
            try {
                Process process = new ProcessBuilder("ping", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host)
                        .redirectErrorStream(true).start();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                }
                process.waitFor();
                output = sb.toString();
            } catch (IOException e) {
                int ms = DeviceScanner.tcpPing(host, 80, timeoutMs());
                return out.append("1 ").append(host).append(ms >= 0 ? " " + ms + " ms (tcp)" : " *").append('\n').toString();
            }
            Matcher from = FROM.matcher(output);
            Matcher time = TIME.matcher(output);
            boolean reached = output.contains("bytes from");
            String hop = from.find() ? from.group(1) : (reached ? host : "*");
            out.append(ttl).append(' ').append(hop);
            if (time.find()) out.append(' ').append(time.group(1)).append(" ms");
            out.append('\n');
            if (reached) break;
        }
        return out.toString();
    }
}
