package com.cyritro.gattoip;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.util.Utils_String;
import com.cyritro.sweetblue.ScanFilter;

import java.util.List;
import java.util.UUID;

/**
 * A scan result found over a GoIP transport.
 */
public class GoIPScanEvent
{
    /**
     * Transport type of the scan result.
     */
    private GoIPTransportType mTransportType = GoIPTransportType.NULL;

    /**
     * Name of the scan result.
     */
    private String mName;

    /**
     * MAC address of the scan result.
     */
    private String mMacAddress;

    /**
     * Pairing ID of the scan result.
     */
    private String mPairingId;

    /**
     * UUID's of the scan result.
     */
    private UUID[] mUUIDs;


    /**
     * BLE result. The advertised service UUIDs are copied in list order into an array.
     */
    GoIPScanEvent(ScanFilter.ScanEvent event)
    {
        mTransportType = GoIPTransportType.BLE;
        mName = event.name_native();
        mMacAddress = event.macAddress();
        List<UUID> uuids = event.advertisedServices();
        mUUIDs = new UUID[uuids.size()];
        for (int i = 0; i < mUUIDs.length; i++)
        {
            mUUIDs[i] = uuids.get(i);
        }
        // The pairing ID is the first 6 bytes of the service data under ADVERTISING_ID, formatted
        // like a MAC address. Any further bytes are ignored. Missing or shorter data leaves it
        // null.
        byte[] data = event.serviceData().get(P_GoIPBleScanManager.ADVERTISING_ID);
        if (data != null && data.length >= 6)
        {
            mPairingId = Utils_String.bytesToMacAddress(MathUtils.slice(data, 0, 6));
        }
        else
        {
            mPairingId = null;
        }
    }

    /**
     * Returns the MAC address of the scan result.
     */
    public String getMacAddress()
    {
        return mMacAddress;
    }

    /**
     * Returns the name of the scan result.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns the pairing ID of the result.
     */
    public String getPairingId()
    {
        return mPairingId;
    }

    /**
     * Returns the transport type of the scan result.
     */
    public GoIPTransportType getTransportType()
    {
        return mTransportType;
    }

    /**
     * Returns the UUID's of the scan result.
     */
    public UUID[] getUuids()
    {
        // Returns the internal array itself, so changes the caller makes show up here.
        return mUUIDs;
    }

    /**
     * Wi-Fi results carry no UUIDs, so getUuids returns null for them. The pairing ID comes from
     * the caller, not from advertised data.
     */
    GoIPScanEvent(P_WifiDevice wifiDevice, String pairingId)
    {
        mTransportType = GoIPTransportType.WIFI;
        mName = wifiDevice.getName();
        mMacAddress = wifiDevice.getMacAddress();
        mPairingId = pairingId;
        mUUIDs = null;
    }
}
