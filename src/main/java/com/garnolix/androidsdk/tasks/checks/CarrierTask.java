package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garnolix.androidsdk.helpers.HttpFetcher;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import org.json.JSONObject;

/**
 * The internet provider side: the address the service sees this device come from (carrier URL)
 * and the mobile operator of the device.
 */
public class CarrierTask extends CheckTask {

    private volatile String externalIp;

    public CarrierTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "Carrier");
    }

    @Override
    protected void check() throws Exception {
        JSONObject body = new JSONObject();
        String url = config.getString("carrierUrl");
        if (url != null) {
            try {
                HttpFetcher.HttpResult result = HttpFetcher.fetch(url, timeoutMs());
                JSONObject seen = new JSONObject(result.body);
                externalIp = seen.optString("ip", null);
                body.put("externalIp", externalIp);
                body.put("provider", seen.optString("provider", null));
            } catch (Exception e) {
                body.put("error", String.valueOf(e));
            }
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            body.put("networkOperator", telephony.getNetworkOperatorName());
            body.put("simOperator", telephony.getSimOperatorName());
        }
        client.reportStatusObject("carrier", body.toString(), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * The address the service saw, or null.
     */
    public String getExternalIp() {
        return externalIp;
    }
}
