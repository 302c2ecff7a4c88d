/*
 * Wi-Fi status flags, one bit each, decoded from an exact value.
 */
package com.cyritro.gattoip.config;

public enum GoIPWifiStatus
{
    NONE(0),
    CONFIGURED(1),
    BUSY(2),
    JOINED(4),
    LINKUP(8),
    REACHABLE(16),
    SWAP(32);

    private final int bit;

    GoIPWifiStatus(int bit)
    {
        this.bit = bit;
    }

    /**
     * Matches only a single flag: fromBit(4) gives JOINED, but a combined value such as 12 equals
     * no constant and returns NONE.
     */
    public static GoIPWifiStatus fromBit(int bit)
    {
        for (GoIPWifiStatus status : GoIPWifiStatus.values())
        {
            if (status.bit() == bit)
                return status;
        }
        return NONE;
    }

    public int bit()
    {
        return bit;
    }
}
