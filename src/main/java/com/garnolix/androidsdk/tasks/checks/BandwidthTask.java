package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streams data through a TCP echo server of the service for a while and reports the bytes sent
 * and echoed back.
 */
public class BandwidthTask extends CheckTask {

    public BandwidthTask(Context context, ScanConfig config, RealtimeClient client) {
        super(context, client, config, "Bandwidth");
    }

    @Override
    protected void check() throws Exception {
        String host = config.getString("bandwidthHost");
        if (host == null) return;
        long duration = config.getInt("bandwidthDurationMs", 5000);
        final AtomicLong received = new AtomicLong();
        long sent = 0;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, config.getInt("bandwidthPort", 0)), timeoutMs());
            socket.setSoTimeout(timeoutMs());
            final InputStream in = socket.getInputStream();
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[16 * 1024];
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) received.addAndGet(n);
                    } catch (Exception ignored) {
                    }
                }
            });
            reader.start();
            OutputStream out = socket.getOutputStream();
            byte[] chunk = new byte[16 * 1024];
            long end = System.currentTimeMillis() + duration;
            while (System.currentTimeMillis() < end && !isCancelled()) {
                out.write(chunk);
                sent += chunk.length;
            }
            out.flush();
            socket.shutdownOutput();
            reader.join(timeoutMs());
        }
        long now = System.currentTimeMillis();
        client.reportSocketBytesSent((int) Math.min(sent, Integer.MAX_VALUE), now);
        client.reportSocketBytesReceived((int) Math.min(received.get(), Integer.MAX_VALUE), now);
    }
}
