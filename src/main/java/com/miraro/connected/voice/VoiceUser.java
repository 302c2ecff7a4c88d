package com.miraro.connected.voice;

import org.json.JSONObject;

/**
 * The signed-in user's voice-control record from the cloud: the controller id and long-term
 * public key (hex) under which products are paired for voice control.
 */
public final class VoiceUser {

    private final String cId;
    private final String ltpk;

    private VoiceUser(String cId, String ltpk) {
        this.cId = cId;
        this.ltpk = ltpk;
    }

    /**
     * Reads the record from the response body, either bare or under "Item"; null when the body is
     * not such a record.
     */
    public static VoiceUser fromJson(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject item = json.optJSONObject("Item");
            if (item != null) {
                json = item;
            }
            return new VoiceUser(json.getString("c_id"), json.getString("ltpk"));
        } catch (Exception e) {
            return null;
        }
    }

    public String getCId() {
        return cId;
    }

    public String getLtpk() {
        return ltpk;
    }
}
