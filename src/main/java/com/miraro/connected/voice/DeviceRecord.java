/*
 * Holds ten string fields describing one device and converts them to and from a JSON object. The
 * setters return the same instance so they can be chained. toJson writes each field under a fixed
 * key, and the String constructor reads those same keys back. For example, deviceId goes out as
 * "id" and comes back from "id". When the constructor's input fails the emptiness check or cannot
 * be parsed, fields keep whatever was assigned before the failure.
 */
package com.miraro.connected.voice;

import c.i.a.async.Strings;

import org.json.JSONObject;

public final class DeviceRecord {

    private String cId;
    private String cLtpk;
    private String ccId;
    private String deviceId;
    private String ltpk;
    private String model;
    private String name;
    private String pow;
    private String userId;
    private String version;

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public DeviceRecord setCcId(String ccId) {

        this.ccId = ccId;
        return this;
    }

    public DeviceRecord setCId(String cId) {

        this.cId = cId;
        return this;
    }

    public DeviceRecord setCLtpk(String cLtpk) {

        this.cLtpk = cLtpk;
        return this;
    }

    public DeviceRecord setDeviceId(String deviceId) {

        this.deviceId = deviceId;
        return this;
    }

    public DeviceRecord setLtpk(String ltpk) {

        this.ltpk = ltpk;
        return this;
    }

    public DeviceRecord setModel(String model) {

        this.model = model;
        return this;
    }

    public DeviceRecord setName(String name) {

        this.name = name;
        return this;
    }

    public DeviceRecord setPow(String pow) {

        this.pow = pow;
        return this;
    }

    public DeviceRecord setUserId(String userId) {

        this.userId = userId;
        return this;
    }

    public DeviceRecord setVersion(String version) {

        this.version = version;
        return this;
    }

    /**
     * Builds a new JSONObject on each call. If any put throws, the stack trace is printed and null
     * is returned instead of a partial object.
     */
    public JSONObject toJson() {

        try {

            JSONObject json = new JSONObject();
            // A field that is null is not written, because JSONObject.put with a null value
            // removes that key.
            json.put("c_id", cId);
            json.put("c_ltpk", cLtpk);
            json.put("ccid", ccId);
            json.put("id", deviceId);
            json.put("ltpk", ltpk);
            json.put("model", model);
            json.put("name", name);
            json.put("pow", pow);
            json.put("user_id", userId);
            json.put("version", version);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DeviceRecord() {

    }

    public DeviceRecord(String data) {

        // Parse only non-empty data.

        if (Strings.isNotEmpty(data)) {


            // Convert to json.

            try {

                // Reads the keys that toJson writes, in the same order. getString throws on the
                // first absent key, so fields assigned before it keep their values and the rest
                // stay null. The exception is only printed, not rethrown.
                JSONObject json = new JSONObject(data);

                cId = json.getString("c_id");
                cLtpk = json.getString("c_ltpk");
                ccId = json.getString("ccid");
                deviceId = json.getString("id");
                ltpk = json.getString("ltpk");
                model = json.getString("model");
                name = json.getString("name");
                pow = json.getString("pow");
                userId = json.getString("user_id");
                version = json.getString("version");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
