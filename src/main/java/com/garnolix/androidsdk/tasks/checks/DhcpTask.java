package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import org.json.JSONObject;

/**
 * Reports the device's DHCP lease: address, gateway, netmask, DNS servers, DHCP server, lease time.
 */
public class DhcpTask extends CheckTask {

    public DhcpTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "Dhcp");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void check() throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
        JSONObject body = new JSONObject();
        if (dhcp != null) {
            body.put("ipAddress", NetworkInfo2.intToIp(dhcp.ipAddress));
            body.put("gateway", NetworkInfo2.intToIp(dhcp.gateway));
            body.put("netmask", NetworkInfo2.intToIp(dhcp.netmask));
            body.put("dns1", NetworkInfo2.intToIp(dhcp.dns1));
            body.put("dns2", NetworkInfo2.intToIp(dhcp.dns2));
            body.put("serverAddress", NetworkInfo2.intToIp(dhcp.serverAddress));
            body.put("leaseDuration", dhcp.leaseDuration);
        }
        client.reportStatusObject("dhcp-info", body.toString(), String.valueOf(System.currentTimeMillis()));
    }
}
