package com.garnolix.androidsdk.protocol;

import android.os.Handler;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote calls over a Session. A call's reply list reaches its callback on the looper of the
 * calling thread; when the session cannot be opened or drops, pending calls get an empty list.
 */
public class Rpc {

    private final Session session;
    private final Map<Integer, GarnoLixCallback<List<Object>>> pending = new HashMap<>();
    private final Map<Integer, Handler> handlers = new HashMap<>();
    private int nextId = 1;

    Rpc(Session session) {
        this.session = session;
    }

    public void call(String method, List<Object> args, GarnoLixCallback<List<Object>> callback) {
        int id;
        synchronized (this) {
            id = nextId++;
            pending.put(id, callback);
            handlers.put(id, GarnoLixCallback.getHandler());
        }
        session.submit(frame("call", id, method, args));
    }

    public void send(String method, List<Object> args) {
        session.submit(frame("send", 0, method, args));
    }

    private static JSONObject frame(String type, int id, String method, List<Object> args) {
        JSONObject frame = new JSONObject();
        try {
            frame.put("type", type);
            if (id != 0) frame.put("id", id);
            frame.put("method", method);
            frame.put("args", new JSONArray(args));
        } catch (JSONException ignored) {
        }
        return frame;
    }

    void onResult(int id, JSONArray result) {
        GarnoLixCallback<List<Object>> callback;
        Handler handler;
        synchronized (this) {
            callback = pending.remove(id);
            handler = handlers.remove(id);
        }
        if (callback != null) {
            callback.postResponse(handler, toList(result));
        }
    }

    /**
     * A frame that never got out: its call, if any, is answered with an empty list.
     */
    void onUndelivered(JSONObject frame) {
        int id = frame.optInt("id", 0);
        if (id != 0 && "call".equals(frame.optString("type"))) onResult(id, new JSONArray());
    }

    void failAll() {
        List<Integer> ids;
        synchronized (this) {
            ids = new ArrayList<>(pending.keySet());
        }
        for (int id : ids) {
            onResult(id, new JSONArray());
        }
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object o = array.opt(i);
            list.add(o == JSONObject.NULL ? null : o);
        }
        return list;
    }
}
