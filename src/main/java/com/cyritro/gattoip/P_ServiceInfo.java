/*
 * Wraps a discovered service from the NSD, TINYDNSSD, RXDNSSD or JmDNS back end in one object with
 * final fields. Name, address, port, service type and pairing id are copied out at construction.
 * Each constructor stores its source object in one field, leaves the other three null and records
 * the matching PE_DiscoveryType. Equality and hashing use only type and name, so one back end
 * reporting the same name twice yields equal objects whatever the address or port.
 */
package com.cyritro.gattoip;

import android.net.nsd.NsdServiceInfo;

import c.d.a.a.h_2;
import c.j.a.b.c_2;

import javax.jmdns.ServiceInfo;

import java.net.InetAddress;

final class P_ServiceInfo
{
    /**
     * Stripped from TINYDNSSD names, so "Lamp._hap._tcp.local" becomes "Lamp".
     */
    private static final String TINY_DNS_NAME_SUFFIX = "._hap._tcp.local";

    private final PE_DiscoveryType m_type;
    private final String m_name;
    private final String m_pairingId;
    private final NsdServiceInfo m_serviceInfo_nsd;
    private final c_2 m_serviceInfo_tinydns;
    private final h_2 m_serviceInfo_bs;
    private final ServiceInfo m_serviceInfo_jmdns;
    private final InetAddress mAddress;
    private final String mServiceType;
    private final int m_port;

    P_ServiceInfo(NsdServiceInfo serviceInfo)
    {
        this (serviceInfo, "");
    }

    P_ServiceInfo(NsdServiceInfo serviceInfo, String pairingId)
    {
        m_serviceInfo_nsd = serviceInfo;
        m_serviceInfo_tinydns = null;
        m_serviceInfo_bs = null;
        m_serviceInfo_jmdns = null;
        m_name = getName(serviceInfo.getServiceName());
        m_type = PE_DiscoveryType.NSD;
        mAddress = serviceInfo.getHost();
        // Only the JmDNS constructor sets a service type, and P_JmDnsManager.resolveService passes
        // that type back to JmDNS.
        mServiceType = "";
        m_port = serviceInfo.getPort();
        m_pairingId = pairingId;
    }

    P_ServiceInfo(c_2 tinydnsInfo)
    {
        m_serviceInfo_nsd = null;
        m_serviceInfo_bs = null;
        m_serviceInfo_tinydns = tinydnsInfo;
        m_serviceInfo_jmdns = null;
        mServiceType = "";
        m_type = PE_DiscoveryType.TINYDNSSD;
        m_name = getTinyName(tinydnsInfo.b.a);
        InetAddress addr = null;
        try
        {
            // The host string is resolved here, and a failure leaves the address null.
            addr = InetAddress.getByName(m_serviceInfo_tinydns.a.c);
        }
        catch (Exception e)
        {/* Leave the address null if it can't be resolved */}
        mAddress = addr;
        m_port = tinydnsInfo.b.c;
        String pairingId = tinydnsInfo.c.c.get("id");
        m_pairingId = pairingId == null ? "" : pairingId;
    }

    P_ServiceInfo(h_2 rxdnssdInfo)
    {
        m_serviceInfo_nsd = null;
        m_serviceInfo_tinydns = null;
        m_serviceInfo_bs = rxdnssdInfo;
        m_serviceInfo_jmdns = null;
        mAddress = rxdnssdInfo.n();
        mServiceType = "";
        m_type = PE_DiscoveryType.RXDNSSD;
        m_name = rxdnssdInfo.q();
        m_port = rxdnssdInfo.o();
        // r() is checked for null before "id" is looked up, and a missing map or key gives an
        // empty pairing id.
        m_pairingId = rxdnssdInfo.r() != null && rxdnssdInfo.r().get("id") != null ? rxdnssdInfo.r().get("id") : "";
    }

    P_ServiceInfo(ServiceInfo jmdnsInfo)
    {
        m_serviceInfo_jmdns = jmdnsInfo;
        m_serviceInfo_nsd = null;
        m_serviceInfo_tinydns = null;
        m_serviceInfo_bs = null;
        mAddress = m_serviceInfo_jmdns.getInetAddress();
        m_type = PE_DiscoveryType.JMDNS;
        m_name = jmdnsInfo.getName();
        m_port = jmdnsInfo.getPort();
        mServiceType = jmdnsInfo.getType();
        String id = jmdnsInfo.getPropertyString("id");
        m_pairingId = id == null ? "" : id;
    }

    private String getName(String name)
    {
        return name == null ? "" : name;
    }

    private String getTinyName(String name)
    {
        if (name != null && name.endsWith(TINY_DNS_NAME_SUFFIX))
        {
            // replace removes every occurrence of the suffix, not only the trailing one.
            name = name.replace(TINY_DNS_NAME_SUFFIX, "");
        }
        return getName(name);
    }

    public final NsdServiceInfo getServiceInfo_nsd()
    {
        return m_serviceInfo_nsd;
    }

    public final c_2 getServiceInfo_tinydns()
    {
        return m_serviceInfo_tinydns;
    }

    public final h_2 getServiceInfo_rxdns()
    {
        return m_serviceInfo_bs;
    }

    public final String getName()
    {
        return m_name;
    }

    public final String getPairingId()
    {
        return m_pairingId;
    }

    public final PE_DiscoveryType getType()
    {
        return m_type;
    }

    public final boolean isTinyDns()
    {
        return m_serviceInfo_tinydns != null;
    }

    public final boolean isNsd()
    {
        return m_serviceInfo_nsd != null;
    }

    public final String getServiceType()
    {
        return mServiceType;
    }

    public final InetAddress getAddress()
    {
        return mAddress;
    }

    public final int getPort()
    {
        return m_port;
    }

    /**
     * For example, NSD "Lamp" at two addresses is equal to itself, but NSD "Lamp" and JMDNS "Lamp"
     * are not. A non-P_ServiceInfo argument falls back to Object.equals.
     */
    @Override public final boolean equals(Object other)
    {
        if (other instanceof P_ServiceInfo)
        {
            return  ((P_ServiceInfo) other).getType().equals(getType()) && ((P_ServiceInfo) other).getName().equals(getName());
        }
        else
        {
            return super.equals(other);
        }
    }

    @Override public final int hashCode()
    {
        // Built from the same fields that equals compares: discovery type and name.
        return getName().hashCode() + (37 * getType().hashCode());
    }
}
