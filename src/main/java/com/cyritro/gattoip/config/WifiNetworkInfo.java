/*
 * Holds one scanned Wi-Fi network, and the SSID alone decides equality and hashing.
 */
package com.cyritro.gattoip.config;

public final class WifiNetworkInfo
{
    private long mScanId;
    private String mSsid;
    private GoIPWifiSecurity mSecurity;
    private long mChannel;
    private long mRssi;

    public WifiNetworkInfo(long scanId, String ssid, GoIPWifiSecurity security, long channel, long rssi)
    {
        mScanId = scanId;
        mSsid = ssid;
        mSecurity = security;
        mChannel = channel;
        mRssi = rssi;
    }

    /**
     * Two entries with the same SSID are equal even when channel, RSSI, security or scan id
     * differ, so a set keeps only one entry per SSID.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj instanceof WifiNetworkInfo)
        {
            WifiNetworkInfo wifi = (WifiNetworkInfo) obj;
            return wifi.getSsid().equals(mSsid);
        }
        else
        {
            // Any object that is not a WifiNetworkInfo falls back to Object identity comparison.
            return super.equals(obj);
        }
    }

    @Override
    public final int hashCode()
    {
        // Hashes only the SSID so it matches equals; a null SSID hashes to 0.
        return mSsid == null ? 0 : mSsid.hashCode();
    }

    public final long getChannel()
    {
        return mChannel;
    }

    public final long getRssi()
    {
        return mRssi;
    }

    public final long getScanId()
    {
        return mScanId;
    }

    public final GoIPWifiSecurity getSecurity()
    {
        return mSecurity;
    }

    public final String getSsid()
    {
        return mSsid;
    }
}
