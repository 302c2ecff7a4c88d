/*
 * Permission flags, one bit each, so they combine with OR; ALL is 1|2|4 = 7 and NONE is 0.
 */
package com.cyritro.gattoip.config;

public enum GoIPPermissions
{
    NONE(0),
    READ(1),
    WRITE(2),
    EVENT(4),
    ALL(READ.bit() | WRITE.bit() | EVENT.bit());

    private final int bit;
    GoIPPermissions(int bit)
    {
        this.bit = bit;
    }

    public int bit()
    {
        return bit;
    }
}
