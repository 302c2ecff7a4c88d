/*
 * Wraps one service-discovery back end, chosen by a discovery type, and forwards scan, resolve and
 * shutdown calls to it. The constructor builds the back end at once, and every back end gets the
 * same context and scan listener, so callbacks keep reaching one place after a switch. The class
 * remembers whether a scan is running and for which service type, so a change of discovery type
 * can stop the old back end and restart the scan on the new one.
 */
package com.cyritro.gattoip;

import android.content.Context;

final class P_GoIPDiscoveryManager
{
    private final Context m_context;

    private final ScanServiceListener m_listener;

    /**
     * Changed after construction only through setDiscoveryType; getManager reads it to pick the
     * back end.
     */
    private PE_DiscoveryType mDiscoveryType;

    private IDiscoveryManager m_mgr;

    /**
     * Last service type passed to startScan, reused when a type switch restarts a running scan;
     * null until the first scan.
     */
    private String m_serviceType;

    /**
     * Tracks only calls made through this class; it is set before the back end starts, so it stays
     * true even if the back end later reports onStartScanFailed.
     */
    private boolean m_scanning = false;


    P_GoIPDiscoveryManager(Context context, PE_DiscoveryType discoveryType, ScanServiceListener listener)
    {
        m_context = context;
        m_listener = listener;

        mDiscoveryType = discoveryType;
        m_mgr = getManager();
    }


    /**
     * Any type other than the three named cases falls through to the NSD back end; a null type
     * makes the enum switch throw.
     */
    private IDiscoveryManager getManager()
    {
        switch (mDiscoveryType)
        {
            case TINYDNSSD:
                return new P_TinyDnsManager(m_context, m_listener);

            case RXDNSSD:
                return new P_RxDnsManager(m_context, m_listener);

            case JMDNS:
                return new P_JmDnsManager(m_context, m_listener);

            default:
                return new P_NsdManager(m_context, m_listener);
        }
    }

    public final boolean autoResolves()
    {
        return m_mgr.autoResolves();
    }


    public final PE_DiscoveryType getDiscoveryType()
    {
        return mDiscoveryType;
    }


    public final void resolveServiceInfo(P_ServiceInfo serviceInfo)
    {
        m_mgr.requestServiceInfo(serviceInfo);
    }


    public final void setDiscoveryType(PE_DiscoveryType discoveryType)
    {
        // Passing the current type is a no-op, so a running scan is not interrupted.
        boolean resetManager = (mDiscoveryType != discoveryType) || (m_mgr == null);

        if (resetManager)
        {
            // Captured before stopScan, which clears m_scanning; reading it afterwards would
            // always give false and the scan would not restart.
            boolean restartScan = m_scanning;

            if (restartScan)
            {
                // The old back end is stopped before its reference is replaced, since nothing in
                // this class can reach it afterwards.
                stopScan();
            }

            mDiscoveryType = discoveryType;
            m_mgr = getManager();

            if (restartScan)
            {
                startScan(m_serviceType);
            }
        }
    }


    void shutdown(boolean deleteEverything)
    {
        m_mgr.shutdown(deleteEverything);
    }


    public final void startScan(String serviceType)
    {
        m_scanning = true;
        m_serviceType = serviceType;

        m_mgr.startScan(serviceType);
    }


    public final void stopScan()
    {
        m_scanning = false;

        m_mgr.stopScan();
    }


    interface IDiscoveryManager
    {
        boolean autoResolves();

        void requestServiceInfo(P_ServiceInfo serviceInfo);

        void shutdown(boolean deleteEverything);

        void startScan(String serviceType);

        void stopScan();
    }


    /**
     * One instance is shared by every back end, handed over in the constructor.
     */
    public interface ScanServiceListener
    {
        void onServiceAdded(P_ServiceInfo info);

        void onServiceRemoved(P_ServiceInfo info);

        void onServiceResolved(P_ServiceInfo info);

        void onServiceResolveFailed(P_ServiceInfo info);

        void onStartScanFailed(String error);

        void onStopScanFailed(String error);

        void scanStarted();

        void scanStopped();
    }

}
