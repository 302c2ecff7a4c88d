package com.garnolix.androidsdk.protocol;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.config.ClientConfig;
import com.garnolix.androidsdk.helpers.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client's connection to a server from the service's server list: one JSON object per line over
 * TCP, in TLS when the service address is https, as the hello carries the API key. It opens on
 * first use with a hello frame (client name, id, API key and flags). The server answers calls
 * with {"type":"result","id","result":[...]} and may send calls of its own, which the listener
 * answers.
 */
public class Session {

    public interface Listener {
        void onOpened();

        List<Object> onCall(String method, List<Object> args);
    }

    public final Rpc rpc;

    private final HttpApi httpApi;
    private final String apiKey;
    private final UUID clientId;
    private final String name;
    private final Listener listener;
    private final ExecutorService writer = newWriter();
    private final Map<String, Boolean> flags = new HashMap<>();
    private final List<JSONObject> backlog = new ArrayList<>();
    private final List<GarnoLixCallback<Boolean>> openCallbacks = new ArrayList<>();

    private Socket socket;
    private BufferedWriter out;
    private boolean opening;
    private volatile boolean closeRequested;

    Session(HttpApi httpApi, String apiKey, UUID clientId, String name, Listener listener) {
        this.httpApi = httpApi;
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.name = name;
        this.listener = listener;
        this.rpc = new Rpc(this);
    }

    private static ExecutorService newWriter() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    synchronized void setFlag(String flag, boolean value) {
        flags.put(flag, value);
        if (socket != null || opening) {
            JSONObject frame = new JSONObject();
            try {
                frame.put("type", "flag");
                frame.put("name", flag);
                frame.put("value", value);
            } catch (JSONException ignored) {
            }
            if (socket == null) backlog.add(frame);
            else submit(frame);
        }
    }

    synchronized void submit(final JSONObject frame) {
        if (socket == null) {
            backlog.add(frame);
            open(null);
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                write(frame);
            }
        });
    }

    /**
     * Opens the session with the first server of the server list; the callback, if any, hears
     * whether it opened.
     */
    public synchronized void open(GarnoLixCallback<Boolean> callback) {
        closeRequested = false;
        if (socket != null) {
            if (callback != null) callback.postResponse(GarnoLixCallback.getHandler(), true);
            return;
        }
        if (callback != null) openCallbacks.add(callback);
        if (opening) return;
        opening = true;
        httpApi.getServerList(new GarnoLixCallback<List<Server>>() {
            @Override
            public void onResponse(final List<Server> servers) {
                writer.execute(new Runnable() {
                    @Override
                    public void run() {
                        connect(servers == null || servers.isEmpty() ? null : servers.get(0));
                    }
                });
            }
        });
    }

    private void connect(Server server) {
        Socket s = null;
        try {
            if (server == null) throw new IOException("no server in the server list");
            s = new Socket();
            s.connect(new InetSocketAddress(server.host, server.port), 5000);
            if (ClientConfig.getApiUrl().startsWith("https:")) {
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, server.host, server.port, true);
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server.host, ((SSLSocket) s).getSession()))
                    throw new SSLPeerUnverifiedException(server.host);
            }
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            JSONObject hello = new JSONObject();
            synchronized (this) {
                hello.put("type", "hello");
                hello.put("name", name);
                hello.put("clientId", clientId.toString());
                hello.put("apiKey", apiKey);
                hello.put("flags", new JSONObject(flags));
            }
            w.write(hello.toString());
            w.write('\n');
            w.flush();
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            final Socket opened = s;
            List<JSONObject> frames;
            List<GarnoLixCallback<Boolean>> callbacks;
            synchronized (this) {
                socket = s;
                out = w;
                opening = false;
                frames = new ArrayList<>(backlog);
                backlog.clear();
                callbacks = new ArrayList<>(openCallbacks);
                openCallbacks.clear();
            }
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(opened, in);
                }
            }, "GarnoLix-" + name);
            reader.setDaemon(true);
            reader.start();
            for (JSONObject frame : frames) write(frame);
            for (GarnoLixCallback<Boolean> callback : callbacks) callback.postResponse(GarnoLixCallback.getHandler(), true);
            listener.onOpened();
            if (closeRequested) closeSocket();
        } catch (IOException | JSONException e) {
            Logger.warn("GarnoLix:Session", name, "could not open:", e);
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            List<JSONObject> frames;
            List<GarnoLixCallback<Boolean>> callbacks;
            synchronized (this) {
                opening = false;
                frames = new ArrayList<>(backlog);
                backlog.clear();
                callbacks = new ArrayList<>(openCallbacks);
                openCallbacks.clear();
            }
            for (JSONObject frame : frames) rpc.onUndelivered(frame);
            for (GarnoLixCallback<Boolean> callback : callbacks) callback.postResponse(GarnoLixCallback.getHandler(), false);
        }
    }

    private void write(JSONObject frame) {
        BufferedWriter w;
        synchronized (this) {
            w = out;
        }
        try {
            if (w == null) throw new IOException("session closed");
            w.write(frame.toString());
            w.write('\n');
            w.flush();
        } catch (IOException e) {
            rpc.onUndelivered(frame);
        }
    }

    private void read(Socket s, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject frame = new JSONObject(line);
                if ("result".equals(frame.optString("type"))) {
                    rpc.onResult(frame.optInt("id"), frame.optJSONArray("result"));
                } else if ("call".equals(frame.optString("type"))) {
                    List<Object> result = listener.onCall(frame.optString("method"), Rpc.toList(frame.optJSONArray("args")));
                    JSONObject reply = new JSONObject();
                    reply.put("type", "result");
                    reply.put("id", frame.optInt("id"));
                    reply.put("result", new JSONArray(result));
                    submit(reply);
                }
            }
        } catch (IOException | JSONException e) {
            Logger.debug("GarnoLix:Session", name, "closed:", e);
        }
        synchronized (this) {
            if (socket == s) {
                socket = null;
                out = null;
            }
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        rpc.failAll();
    }

    /**
     * Closes once the frames submitted before it are written. A session still opening closes
     * right after it opens.
     */
    public synchronized void close() {
        closeRequested = true;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
    }

    private void closeSocket() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
