/* Stand-in for the app's sync API (POST /prod/syncdata and /prod/resetdata): opens the sealed
 * envelope SecureTokenManager builds (RSA with the stand-in's own key pair, whose public half
 * ships with the app as the asset public.key; AES-256-CBC for the rest), checks the request's
 * SigV4 signature and that the caller is the identity the body names, keeps each identity's user
 * and home data, and answers sealed for the client's key in the form SyncManager applies. Not
 * part of the app. */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SyncStandIn {

    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES/CBC/PKCS5Padding";

    private final SigV4Check signatures;
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();
    /** identity id -> {"userData", "homeData", "homeServerData", "pushToken", "email"} */
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    SyncStandIn(CloudServer http, SigV4Check signatures) throws Exception {
        this.signatures = signatures;
        byte[] der = Files.readAllBytes(AppCloudStandIn.dataFile("sync-private.key"));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        http.route("POST", "/prod/syncdata", this::sync);
        http.route("POST", "/prod/resetdata", this::reset);
    }

    /** What is stored for an identity: {"userData", "homeData", "homeServerData"}, or null. */
    public JSONObject account(String identityId) {
        return accounts.get(identityId);
    }

    /** Puts home data on record for an identity, as a sync from another phone of that account leaves it. */
    public void store(String identityId, JSONObject homeData) throws Exception {
        accounts.computeIfAbsent(identityId, k -> new JSONObject()).put("homeData", homeData);
    }

    private CloudServer.Reply sync(CloudServer.Request request) throws Exception {
        Sealed sealed = open(request);
        if (sealed.denied != null) return sealed.denied;
        JSONObject body = sealed.body;
        String id = body.getString("id");
        JSONObject account = accounts.computeIfAbsent(id, k -> new JSONObject());
        JSONObject reply = new JSONObject();
        synchronized (account) {
            JSONObject sent = new JSONObject(body.optString("syncData", "{}"));
            JSONObject syncData = new JSONObject();
            JSONObject userData = sent.optJSONObject("userData");
            JSONObject stored = account.optJSONObject("userData");
            if (userData != null && stored != null && !stored.optString("pairingId").equals(userData.optString("pairingId"))) {
                // another phone's keys are on record: the client decides whether to take them
                syncData.put("resyncRequired", true);
            } else {
                if (userData != null) account.put("userData", userData);
                JSONObject homeData = sent.optJSONObject("homeData");
                if (homeData != null) {
                    account.put("homeData", homeData);
                    String uuid = homeData.getString("uuid");
                    JSONObject server = account.optJSONObject("homeServerData");
                    if (server == null || !uuid.equals(server.optString("uuid"))) {
                        account.put("homeServerData", new JSONObject().put("uuid", uuid)
                                .put("topicArn", "arn:aws:sns:us-east-1:000000000000:home-" + uuid));
                    }
                }
                if (sent.has("pushToken")) account.put("pushToken", sent.getString("pushToken"));
                if (sent.has("email")) account.put("email", sent.getString("email"));
            }
            for (String key : new String[] {"userData", "homeData", "homeServerData"}) {
                if (account.has(key)) syncData.put(key, account.getJSONObject(key));
            }
            reply.put("syncData", syncData);
        }
        return seal(reply, sealed.clientKey);
    }

    private CloudServer.Reply reset(CloudServer.Request request) throws Exception {
        Sealed sealed = open(request);
        if (sealed.denied != null) return sealed.denied;
        if (!sealed.body.optBoolean("doReset")) return CloudServer.Reply.text(400, "doReset is not set");
        accounts.remove(sealed.body.getString("id"));
        return seal(new JSONObject().put("reset", true), sealed.clientKey);
    }

    private static final class Sealed {
        JSONObject body;
        PublicKey clientKey;
        CloudServer.Reply denied;
    }

    /** Checks the signature, then opens the envelope: one = RSA(AES key), four = RSA(IV), two and three under AES. */
    private Sealed open(CloudServer.Request request) throws Exception {
        Sealed sealed = new Sealed();
        String caller;
        try {
            caller = signatures.verify(request);
        } catch (SecurityException e) {
            sealed.denied = CloudServer.Reply.json(403, new JSONObject().put("message", e.getMessage()));
            return sealed;
        }
        JSONObject envelope = request.json();
        byte[] key = rsa(Cipher.DECRYPT_MODE, privateKey, unhex(envelope.getString("one")));
        byte[] iv = rsa(Cipher.DECRYPT_MODE, privateKey, unhex(envelope.getString("four")));
        byte[] clientKey = aes(Cipher.DECRYPT_MODE, key, iv, unhex(envelope.getString("two")));
        sealed.clientKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(clientKey));
        sealed.body = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, iv, unhex(envelope.getString("three"))), StandardCharsets.UTF_8));
        if (!caller.equals(sealed.body.optString("id"))) {
            sealed.denied = CloudServer.Reply.json(403, new JSONObject().put("message", "the body's id is not the signed-in identity"));
        }
        return sealed;
    }

    /** A new AES key and IV for each reply, both sealed for the client's public key. */
    private CloudServer.Reply seal(JSONObject body, PublicKey clientKey) throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        JSONObject envelope = new JSONObject()
                .put("one", SigV4Check.hex(rsa(Cipher.ENCRYPT_MODE, clientKey, key)))
                .put("three", SigV4Check.hex(aes(Cipher.ENCRYPT_MODE, key, iv, body.toString().getBytes(StandardCharsets.UTF_8))))
                .put("four", SigV4Check.hex(rsa(Cipher.ENCRYPT_MODE, clientKey, iv)));
        return CloudServer.Reply.json(200, envelope);
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
