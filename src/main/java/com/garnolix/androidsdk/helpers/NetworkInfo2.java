package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the Wi-Fi connection (address, gateway, netmask, DNS servers) and of the networks
 * in the last Wi-Fi scan. ipAddress is "0.0.0.0" when there is no Wi-Fi connection.
 */
public class NetworkInfo2 {

    public final String ipAddress;
    public final String gateway;
    public final String netmask;
    public final List<String> dnsServerList = new ArrayList<>();

    private final WifiNetworkInfo2 connectedNetwork;
    private final List<WifiNetworkInfo2> allNetworks = new ArrayList<>();

    @SuppressLint("MissingPermission")
    private NetworkInfo2(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        int ip = dhcp != null && dhcp.ipAddress != 0 ? dhcp.ipAddress : (info != null ? info.getIpAddress() : 0);
        ipAddress = intToIp(ip);
        gateway = intToIp(dhcp != null ? dhcp.gateway : 0);
        netmask = intToIp(dhcp != null && dhcp.netmask != 0 ? dhcp.netmask : 0x00ffffff);
        if (dhcp != null && dhcp.dns1 != 0) dnsServerList.add(intToIp(dhcp.dns1));
        if (dhcp != null && dhcp.dns2 != 0) dnsServerList.add(intToIp(dhcp.dns2));

        connectedNetwork = new WifiNetworkInfo2(info != null ? info.getSSID() : null, info != null ? info.getBSSID() : null,
                info != null ? info.getRssi() : 0, info != null ? info.getFrequency() : 0);
        connectedNetwork.linkSpeed = info != null ? info.getLinkSpeed() : 0;
        connectedNetwork.ipAddress = ipAddress;
        connectedNetwork.gatewayIpAddress = gateway;
        connectedNetwork.dnsServerList = dnsServerList;

        List<ScanResult> results = null;
        try {
            results = wifi != null ? wifi.getScanResults() : null;
        } catch (SecurityException ignored) {
        }
        if (results != null) {
            for (ScanResult result : results) {
                WifiNetworkInfo2 network = new WifiNetworkInfo2(result.SSID, result.BSSID, result.level, result.frequency);
                network.capabilities = result.capabilities;
                allNetworks.add(network);
            }
        }
    }

    public static NetworkInfo2 getInstance(Context context) {
        return new NetworkInfo2(context);
    }

    public List<WifiNetworkInfo2> getAllNetworks() {
        return allNetworks;
    }

    public WifiNetworkInfo2 getConnectedNetwork() {
        return connectedNetwork;
    }

    /**
     * Android keeps IPv4 addresses as little-endian ints.
     */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    public static class WifiNetworkInfo2 {
        public final String ssid;
        public final String bssid;
        public final int rssi;
        public final int frequency;
        public int linkSpeed;
        public String capabilities;
        public String ipAddress;
        public String gatewayIpAddress;
        public List<String> dnsServerList;

        WifiNetworkInfo2(String ssid, String bssid, int rssi, int frequency) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.rssi = rssi;
            this.frequency = frequency;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("ssid", ssid);
                o.put("bssid", bssid);
                o.put("rssi", rssi);
                o.put("frequency", frequency);
                if (linkSpeed != 0) o.put("linkSpeed", linkSpeed);
                o.put("capabilities", capabilities);
                o.put("ipAddress", ipAddress);
                o.put("gatewayIpAddress", gatewayIpAddress);
                if (dnsServerList != null) o.put("dnsServerList", new JSONArray(dnsServerList));
            } catch (JSONException ignored) {
            }
            return o;
        }
    }
}
