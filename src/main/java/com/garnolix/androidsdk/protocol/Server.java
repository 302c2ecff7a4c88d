package com.garnolix.androidsdk.protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the service's server list: where an RPC session can be opened.
 */
public class Server {

    public final String name;
    public final String host;
    public final int port;

    public Server(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public static List<Server> parseList(JSONArray array) throws JSONException {
        List<Server> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(new Server(o.optString("name", null), o.getString("host"), o.getInt("port")));
        }
        return list;
    }
}
