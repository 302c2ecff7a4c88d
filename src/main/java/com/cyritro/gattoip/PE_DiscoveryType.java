/*
 * Declares four discovery type constants; no behavior is attached here.
 */
package com.cyritro.gattoip;

public enum PE_DiscoveryType
{
    NSD,
    TINYDNSSD,
    RXDNSSD,
    JMDNS
}
