package com.garnolix.androidsdk.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Minimal DNS wire format (RFC 1035) for the SDK's own queries: unicast DNS and mDNS.
 */
public class DnsMessage {

    public static final int TYPE_A = 1;
    public static final int TYPE_PTR = 12;
    public static final int TYPE_TXT = 16;
    public static final int TYPE_SRV = 33;
    public static final int TYPE_ANY = 255;

    public static class Record {
        public final String name;
        public final int type;
        public final long ttl;
        /** A: the address; PTR: the name; SRV: "priority weight port target". */
        public final String data;
        /** TXT: the strings. */
        public final List<String> texts;

        Record(String name, int type, long ttl, String data, List<String> texts) {
            this.name = name;
            this.type = type;
            this.ttl = ttl;
            this.data = data;
            this.texts = texts;
        }
    }

    public int id;
    public int rcode;
    public final List<Record> answers = new ArrayList<>();

    public static byte[] query(int id, String name, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id >> 8);
        out.write(id);
        out.write(0x01); // recursion desired
        out.write(0);
        out.write(0);
        out.write(1); // one question
        for (int i = 0; i < 6; i++) out.write(0);
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(type >> 8);
        out.write(type);
        out.write(0);
        out.write(1); // class IN
        return out.toByteArray();
    }

    public static DnsMessage parse(byte[] data, int length) throws IOException {
        try {
            DnsMessage message = new DnsMessage();
            message.id = u16(data, 0);
            message.rcode = data[3] & 0x0f;
            int questions = u16(data, 4);
            int records = u16(data, 6) + u16(data, 8) + u16(data, 10);
            int[] pos = {12};
            for (int i = 0; i < questions; i++) {
                readName(data, pos);
                pos[0] += 4;
            }
            for (int i = 0; i < records && pos[0] < length; i++) {
                String name = readName(data, pos);
                int type = u16(data, pos[0]);
                long ttl = ((long) u16(data, pos[0] + 4) << 16) | u16(data, pos[0] + 6);
                int rdLength = u16(data, pos[0] + 8);
                int start = pos[0] + 10;
                String value = null;
                List<String> texts = new ArrayList<>();
                if (type == TYPE_A && rdLength == 4) {
                    value = (data[start] & 0xff) + "." + (data[start + 1] & 0xff) + "." + (data[start + 2] & 0xff) + "." + (data[start + 3] & 0xff);
                } else if (type == TYPE_PTR) {
                    value = readName(data, new int[]{start});
                } else if (type == TYPE_SRV) {
                    value = u16(data, start) + " " + u16(data, start + 2) + " " + u16(data, start + 4) + " " + readName(data, new int[]{start + 6});
                } else if (type == TYPE_TXT) {
                    for (int p = start; p < start + rdLength; p += 1 + (data[p] & 0xff)) {
                        texts.add(new String(data, p + 1, data[p] & 0xff, StandardCharsets.UTF_8));
                    }
                }
                message.answers.add(new Record(name, type, ttl, value, texts));
                pos[0] = start + rdLength;
            }
            return message;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("malformed DNS message", e);
        }
    }

    private static int u16(byte[] data, int at) {
        return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
    }

    private static String readName(byte[] data, int[] pos) {
        StringBuilder name = new StringBuilder();
        int p = pos[0];
        int jumps = 0;
        boolean jumped = false;
        while (true) {
            int len = data[p] & 0xff;
            if (len == 0) {
                p++;
                break;
            }
            if ((len & 0xc0) == 0xc0) {
                if (!jumped) pos[0] = p + 2;
                jumped = true;
                p = ((len & 0x3f) << 8) | (data[p + 1] & 0xff);
                if (++jumps > 20) break;
                continue;
            }
            if (name.length() > 0) name.append('.');
            name.append(new String(data, p + 1, len, StandardCharsets.UTF_8));
            p += 1 + len;
        }
        if (!jumped) pos[0] = p;
        return name.toString();
    }

    /**
     * Sends one query over UDP and returns the answer, or null when none came in time.
     */
    public static DnsMessage exchange(String server, int port, String name, int type, int timeoutMs) throws IOException {
        int id = new Random().nextInt(0xffff);
        byte[] query = query(id, name, type);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(server), port));
            byte[] buffer = new byte[4096];
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                DnsMessage message = parse(packet.getData(), packet.getLength());
                if (message.id == id) return message;
            }
        }
        return null;
    }

    /**
     * "host" or "host:port"; port defaults to 53.
     */
    public static String[] splitServer(String server) {
        int colon = server.lastIndexOf(':');
        if (colon > 0 && server.indexOf(':') == colon) {
            return new String[]{server.substring(0, colon), server.substring(colon + 1)};
        }
        return new String[]{server, "53"};
    }

    /**
     * The reverse-lookup name of an IPv4 address: 1.0.0.127.in-addr.arpa for 127.0.0.1.
     */
    public static String reverseName(String ip) {
        String[] parts = ip.split("\\.");
        return parts[3] + "." + parts[2] + "." + parts[1] + "." + parts[0] + ".in-addr.arpa";
    }
}
