package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Network service discovery over mDNS: browse a service type for instance names, then resolve an
 * instance to its host, address, port and TXT records.
 */
public class NsdWrapper {

    public static class MdnsQueryResult {
        public String ip;
        public String hostname;
        public String serviceName;
        public String serviceType;
        public int port;
        public final Map<String, String> txtRecords = new LinkedHashMap<>();
    }

    private static List<DnsMessage> ask(String localIp, String address, int port, String name, int type, int waitMs) throws IOException {
        List<DnsMessage> answers = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localIp != null ? InetAddress.getByName(localIp) : null, 0))) {
            byte[] query = DnsMessage.query(0, name, type);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(address), port));
            long end = System.currentTimeMillis() + waitMs;
            byte[] buffer = new byte[9000];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                answers.add(DnsMessage.parse(packet.getData(), packet.getLength()));
            }
        }
        return answers;
    }

    /**
     * The instance names (e.g. "Printer._ipp._tcp.local") announced for a service type.
     */
    public static List<String> browse(String localIp, String address, int port, String serviceType, int waitMs) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (DnsMessage message : ask(localIp, address, port, serviceType, DnsMessage.TYPE_PTR, waitMs)) {
            for (DnsMessage.Record record : message.answers) {
                if (record.type == DnsMessage.TYPE_PTR && record.name.equalsIgnoreCase(serviceType)) names.add(record.data);
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Resolves an instance, or returns null when nothing answered with its SRV record.
     */
    public static MdnsQueryResult resolve(String address, int port, String instance, String serviceType, int waitMs) throws IOException {
        MdnsQueryResult result = null;
        Map<String, String> addresses = new LinkedHashMap<>();
        List<String> txt = new ArrayList<>();
        for (DnsMessage message : ask(null, address, port, instance, DnsMessage.TYPE_ANY, waitMs)) {
            for (DnsMessage.Record record : message.answers) {
                if (record.type == DnsMessage.TYPE_SRV && record.name.equalsIgnoreCase(instance)) {
                    String[] srv = record.data.split(" ");
                    result = new MdnsQueryResult();
                    result.port = Integer.parseInt(srv[2]);
                    result.hostname = srv[3];
                } else if (record.type == DnsMessage.TYPE_TXT && record.name.equalsIgnoreCase(instance)) {
                    txt.addAll(record.texts);
                } else if (record.type == DnsMessage.TYPE_A) {
                    addresses.put(record.name.toLowerCase(), record.data);
                }
            }
        }
        if (result == null) return null;
        result.serviceType = serviceType;
        result.serviceName = instance.endsWith("." + serviceType) ? instance.substring(0, instance.length() - serviceType.length() - 1) : instance;
        result.ip = addresses.get(result.hostname.toLowerCase());
        for (String entry : txt) {
            int eq = entry.indexOf('=');
            if (eq > 0) result.txtRecords.put(entry.substring(0, eq), entry.substring(eq + 1));
            else if (!entry.isEmpty()) result.txtRecords.put(entry, "");
        }
        return result;
    }
}
