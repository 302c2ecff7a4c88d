package com.cyritro.gattoip;

import com.cyritro.gattoip.util.UsesCustomNull;

import java.util.ArrayList;

/**
 * Types of supported GoIP transports.
 */
public enum GoIPTransportType implements UsesCustomNull
{
    /**
     * GoIP over Wi-Fi.
     */
    WIFI,

    IOT,

    /**
     * GoIP over Bluetooth LE.
     */
    BLE,

    /**
     * For internal use, not meant to be managed explicitly by the user.
     */
    NULL;

    /**
     * Built lazily on first call and then shared. Callers receive the same array, so changing it
     * changes later results.
     */
    private static GoIPTransportType[] NON_NULL_VALUES;

    static GoIPTransportType[] nonNullTypes()
    {
        // Not synchronized, so concurrent first calls may each build an array. Each array holds
        // the same values.
        if (NON_NULL_VALUES == null)
        {
            GoIPTransportType[] allVals = values();
            // Sized one below the value count, since NULL is the only value excluded.
            ArrayList<GoIPTransportType> list = new ArrayList(allVals.length - 1);

            for (GoIPTransportType val : allVals)
            {
                if (!val.isNull())
                {
                    list.add(val);
                }
            }

            NON_NULL_VALUES = list.toArray(new GoIPTransportType[list.size()]);
        }

        return NON_NULL_VALUES;
    }

    @Override
    public boolean isNull()
    {
        return this == NULL;
    }
}
