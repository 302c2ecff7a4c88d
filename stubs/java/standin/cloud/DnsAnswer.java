/* Part of the diagnostics service stand-in (GarnoLixStandIn): builds DNS and mDNS answers for
 * the questions it is sent. Not part of the app. */
package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

final class DnsAnswer {

    static final int A = 1;
    static final int PTR = 12;
    static final int TXT = 16;
    static final int SRV = 33;
    static final int ANY = 255;

    static final class Record {
        final String name;
        final int type;
        final byte[] data;

        Record(String name, int type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    private DnsAnswer() {
    }

    static Record a(String name, byte[] address) {
        return new Record(name, A, address);
    }

    static Record ptr(String name, String target) {
        return new Record(name, PTR, encodeName(target));
    }

    static Record srv(String name, int port, String target) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(port >> 8);
        out.write(port);
        out.writeBytes(encodeName(target));
        return new Record(name, SRV, out.toByteArray());
    }

    static Record txt(String name, String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String text : texts) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        return new Record(name, TXT, out.toByteArray());
    }

    static byte[] encodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        out.write(0);
        return out.toByteArray();
    }

    /**
     * The response to a query packet, or null when it is not a query. lookup gives the records
     * for (name, type), or null for a name that does not exist.
     */
    static byte[] answer(byte[] query, BiFunction<String, Integer, List<Record>> lookup) {
        if (query.length < 12 || (query[2] & 0x80) != 0 || ((query[4] << 8) | (query[5] & 0xff)) != 1) return null;
        int p = 12;
        StringBuilder name = new StringBuilder();
        while (p < query.length && query[p] != 0) {
            int len = query[p] & 0xff;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, p + 1, len, StandardCharsets.UTF_8));
            p += 1 + len;
        }
        int questionEnd = p + 5;
        if (questionEnd > query.length) return null;
        int type = ((query[p + 1] & 0xff) << 8) | (query[p + 2] & 0xff);
        List<Record> records = lookup.apply(name.toString(), type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x84 | (query[2] & 0x01)); // response, authoritative, copy RD
        out.write(records == null ? 3 : 0); // NXDOMAIN or no error
        List<Record> answers = records != null ? records : new ArrayList<Record>();
        out.write(0);
        out.write(1);
        out.write(answers.size() >> 8);
        out.write(answers.size());
        for (int i = 0; i < 4; i++) out.write(0);
        out.write(query, 12, questionEnd - 12);
        for (Record record : answers) {
            out.writeBytes(encodeName(record.name));
            out.write(record.type >> 8);
            out.write(record.type);
            out.write(0);
            out.write(1);
            out.write(0);
            out.write(0);
            out.write(0x0e);
            out.write(0x10); // TTL 3600
            out.write(record.data.length >> 8);
            out.write(record.data.length);
            out.writeBytes(record.data);
        }
        return out.toByteArray();
    }
}
