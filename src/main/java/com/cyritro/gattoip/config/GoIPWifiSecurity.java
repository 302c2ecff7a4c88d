/*
 * Maps numeric security codes to named modes. fromCode decodes a code, and STRING_VALUES lists the
 * constant names in declaration order.
 */
package com.cyritro.gattoip.config;

public enum GoIPWifiSecurity
{
    INVALID(-1),
    OPEN(0),
    WPA_TKIP(2097154),
    WPA_AES(2097156),
    WPA2_AES(4194308),
    WPA2_TKIP(4194306),
    WPA2_MIXED(4194310);

    private final int mCode;

    GoIPWifiSecurity (int code)
    {
        mCode = code;
    }

    /**
     * Cached copy of values(), filled lazily by VALUES(), so repeated lookups reuse one array
     * instead of cloning a new one each time.
     */
    private static GoIPWifiSecurity[] VALUES;

    public static String[] STRING_VALUES()
    {
        if (VALUES == null)
        {
            VALUES = VALUES();
        }

        int length = VALUES.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++)
        {
            names[i] = VALUES[i].name();
        }
        return names;
    }
    public static GoIPWifiSecurity[] VALUES()
    {
        if (VALUES == null)
        {
            VALUES = GoIPWifiSecurity.values();
        }
        return VALUES;
    }
    /**
     * Searches the cached constants in order; a code with no exact match, such as 1, returns
     * INVALID rather than null.
     */
    public static GoIPWifiSecurity fromCode(int code)
    {
        for (GoIPWifiSecurity security : VALUES())
        {
            if (security.getCode() == code)
            {
                return security;
            }
        }
        return INVALID;
    }

    public int getCode()
    {
        return mCode;
    }
}
