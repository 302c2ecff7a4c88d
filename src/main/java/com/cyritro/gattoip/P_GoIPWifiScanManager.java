/*
 * Runs wifi discovery for P_GoIPScanManager. The constructor registers one listener with the
 * shared P_WifiManager, and startScan and stopScan set a local flag and start or stop discovery of
 * GOIP_SERVICE_TYPE. The listener passes each discovered or rediscovered device through the
 * optional GoIPManager scan filter, then forwards it to the scan manager tagged as WIFI;
 * undiscovered devices are forwarded without filtering.
 */
package com.cyritro.gattoip;

/**
 *   Class responsible for scanning on GoIP wifi devices.
 */
final class P_GoIPWifiScanManager
{
	private final P_GoIPScanManager m_scanMngr;
	final static String GOIP_SERVICE_TYPE = "_hap._tcp";
	
	private final WifiDiscoveryListener m_discoveryListener_wifi = new WifiDiscoveryListener();
	
	private boolean m_scanning;
	
	public P_GoIPWifiScanManager(P_GoIPScanManager scanMngr)
	{
		m_scanMngr = scanMngr;
		
		mngr_wifi().setListener_Discovery(m_discoveryListener_wifi);
	}
	
	private P_WifiManager mngr_wifi()
	{
		// The manager is looked up on every call through the scan manager's application context
		// instead of being kept in a field.
		return P_WifiManager.get(m_scanMngr.m_mngr.getApplicationContext());
	}
	
	private final class WifiDiscoveryListener implements P_WifiManager.I_DiscoveryListener
	{
		/**
		 * Holds the pairing id of the latest discovered or rediscovered device; onUndiscovered
		 * passes the pairing id read from its own device instead.
		 */
		private String pairingId = null;
		
		/**
		 * With no filter configured every device passes. The event is built from the pairingId
		 * field, so callers must set it before filtering.
		 */
		private final boolean doFilter(P_WifiDevice device)
		{
			GoIPManagerConfig.GoipScanFilter scanFilter = GoIPManager.get().getScanFilter();
			
			if( scanFilter != null )
			{
				return scanFilter.doFilter(new GoIPScanEvent(device, pairingId));
			}
			else
			{
				return true;
			}
		}
		
		@Override public final void onDiscovered(P_WifiDevice device)
		{
			pairingId = device.getPairingId();
			if( !doFilter(device) )  return;
			
			m_scanMngr.onDiscovered(device.getName(), device, pairingId, GoIPTransportType.WIFI);
		}

		@Override public final void onRediscovered(P_WifiDevice device)
		{
			pairingId = device.getPairingId();
			if( !doFilter(device) )  return;
			
			m_scanMngr.onRediscovered(device.getName(), device, pairingId, GoIPTransportType.WIFI);
		}

		@Override public final void onUndiscovered(P_WifiDevice device)
		{
			// Skips the filter, so a lost device is reported whatever the filter would decide now.
			m_scanMngr.onUndiscovered(device.getPairingId(), device, GoIPTransportType.WIFI);
		}
	};
	
	public final boolean isScanning()
	{
		// Reflects only the last startScan or stopScan call, not the wifi manager's own discovery
		// state.
		return m_scanning;
	}
	
	public final void startScan()
	{
		m_scanning = true;
		mngr_wifi().startScan(GOIP_SERVICE_TYPE);
	}
	
	public final void stopScan()
	{
		m_scanning = false;
		mngr_wifi().stopScan();
	}
}
