/* Stand-in for the voice-assistant cloud the app links products to: the API under /prod
 * (users/<id>: the user's controller id and long-term Ed25519 public key, made on first use;
 * accessories: put, list by user, delete), each call checked for its SigV4 signature, and the Home
 * Graph request-sync call (/v1/devices:requestSync), which it records per agent user. Not part of
 * the app. */
package standin.cloud;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceStandIn {

    private final SigV4Check signatures;
    /** user id -> {"user_id", "c_id", "ltpk"} */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** accessory id -> the record as put */
    private final Map<String, JSONObject> accessories = new ConcurrentHashMap<>();
    /** accessory id -> identity id of the caller who put it */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    /** agent user id -> number of request-sync calls */
    private final Map<String, Integer> syncRequests = new ConcurrentHashMap<>();
    private volatile boolean failing;

    VoiceStandIn(CloudServer http, SigV4Check signatures) {
        this.signatures = signatures;
        http.route("GET", "/prod/users/*", signed(this::user));
        http.route("GET", "/prod/accessories/byuser/*", signed(this::listAccessories));
        http.route("PUT", "/prod/accessories", signed(this::putAccessory));
        http.route("DELETE", "/prod/accessories/*", signed(this::deleteAccessory));
        http.route("POST", "/v1/devices:requestSync", this::requestSync);
    }

    /** The accessories on record for a user. */
    public List<JSONObject> accessoriesOf(String userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject record : accessories.values()) {
            if (userId.equals(record.optString("user_id"))) list.add(record);
        }
        return list;
    }

    public int syncRequestsOf(String agentUserId) {
        return syncRequests.getOrDefault(agentUserId, 0);
    }

    /** While true, every call to the voice API under /prod answers HTTP 500 (the service failing while reachable). */
    public void failRequests(boolean fail) {
        failing = fail;
    }

    private interface SignedRoute {
        CloudServer.Reply handle(CloudServer.Request request, String caller) throws Exception;
    }

    private CloudServer.Route signed(SignedRoute route) {
        return request -> {
            if (failing) return CloudServer.Reply.json(500, new JSONObject().put("message", "internal server error"));
            String caller;
            try {
                caller = signatures.verify(request);
            } catch (SecurityException e) {
                return CloudServer.Reply.json(403, new JSONObject().put("message", e.getMessage()));
            }
            return route.handle(request, caller);
        };
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private CloudServer.Reply user(CloudServer.Request request, String caller) throws Exception {
        String userId = last(request.path);
        JSONObject user = users.get(userId);
        if (user == null) {
            byte[] x509 = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
            user = new JSONObject().put("user_id", userId).put("c_id", UUID.randomUUID().toString().toUpperCase())
                    .put("ltpk", SigV4Check.hex(Arrays.copyOfRange(x509, x509.length - 32, x509.length)));
            JSONObject known = users.putIfAbsent(userId, user);
            if (known != null) user = known;
        }
        return CloudServer.Reply.json(200, new JSONObject().put("Item", user));
    }

    private CloudServer.Reply listAccessories(CloudServer.Request request, String caller) throws Exception {
        List<JSONObject> list = accessoriesOf(last(request.path));
        return CloudServer.Reply.json(200, new JSONObject().put("Items", new JSONArray(list)).put("Count", list.size()));
    }

    private CloudServer.Reply putAccessory(CloudServer.Request request, String caller) throws Exception {
        JSONObject record = request.json();
        String id = record.optString("id");
        if (id.isEmpty() || record.optString("user_id").isEmpty()) {
            return CloudServer.Reply.json(400, new JSONObject().put("message", "id and user_id are required"));
        }
        String owner = owners.putIfAbsent(id, caller);
        if (owner != null && !owner.equals(caller)) {
            return CloudServer.Reply.json(403, new JSONObject().put("message", "accessory belongs to another user"));
        }
        accessories.put(id, record);
        return CloudServer.Reply.json(200, new JSONObject());
    }

    private CloudServer.Reply deleteAccessory(CloudServer.Request request, String caller) throws Exception {
        String id = last(request.path);
        String owner = owners.get(id);
        if (owner == null) return CloudServer.Reply.json(404, new JSONObject().put("message", "no accessory " + id));
        if (!owner.equals(caller)) return CloudServer.Reply.json(403, new JSONObject().put("message", "accessory belongs to another user"));
        accessories.remove(id);
        owners.remove(id);
        return new CloudServer.Reply(204, "application/json", new byte[0]);
    }

    private CloudServer.Reply requestSync(CloudServer.Request request) throws Exception {
        String agent = request.json().optString("agent_user_id");
        if (agent.isEmpty()) {
            return CloudServer.Reply.json(400, new JSONObject().put("error", "agent_user_id is required"));
        }
        syncRequests.merge(agent, 1, Integer::sum);
        return CloudServer.Reply.json(200, new JSONObject());
    }
}
