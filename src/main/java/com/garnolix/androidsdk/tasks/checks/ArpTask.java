package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports the kernel's ARP cache: the addresses and hardware addresses of neighbours.
 */
public class ArpTask extends CheckTask {

    public ArpTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "Arp");
    }

    @Override
    protected void check() {
        client.reportArpCache(readArpTable());
    }

    /**
     * Address to hardware address of the complete entries of /proc/net/arp; empty when the system
     * does not allow reading it.
     */
    static Map<String, String> readArpTable() {
        Map<String, String> table = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && !columns[3].equals("00:00:00:00:00:00")) {
                    table.put(columns[0], columns[3]);
                }
            }
        } catch (IOException ignored) {
        }
        return table;
    }
}
