package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.DnsMessage;
import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks each DNS server directly (the config's, else the network's) for each of the config's
 * names, and reports answer, response code and response time.
 */
public class DnsQuery extends CheckTask {

    public static class DnsQueryResult {
        public final String server;
        public final String hostname;
        public int rcode = -1;
        public long responseMs = -1;
        public final List<String> answers = new ArrayList<>();
        public String error;

        DnsQueryResult(String server, String hostname) {
            this.server = server;
            this.hostname = hostname;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("server", server);
                o.put("hostname", hostname);
                o.put("rcode", rcode);
                o.put("responseMs", responseMs);
                o.put("answers", new JSONArray(answers));
                o.put("error", error);
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    public DnsQuery(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "DnsQuery");
    }

    @Override
    protected void check() {
        List<String> servers = config.getStringList("dnsServers");
        if (servers.isEmpty()) servers = NetworkInfo2.getInstance(context).dnsServerList;
        for (String server : servers) {
            for (String name : config.getStringList("dnsQueryNames")) {
                if (isCancelled()) return;
                client.reportDnsQuery(query(server, name));
            }
        }
    }

    private DnsQueryResult query(String server, String name) {
        DnsQueryResult result = new DnsQueryResult(server, name);
        String[] hostPort = DnsMessage.splitServer(server);
        long start = System.nanoTime();
        try {
            DnsMessage answer = DnsMessage.exchange(hostPort[0], Integer.parseInt(hostPort[1]), name, DnsMessage.TYPE_A, timeoutMs());
            if (answer == null) {
                result.error = "timeout";
                return result;
            }
            result.responseMs = (System.nanoTime() - start) / 1000000;
            result.rcode = answer.rcode;
            for (DnsMessage.Record record : answer.answers) {
                if (record.type == DnsMessage.TYPE_A) result.answers.add(record.data);
            }
        } catch (Exception e) {
            result.error = String.valueOf(e);
        }
        return result;
    }
}
