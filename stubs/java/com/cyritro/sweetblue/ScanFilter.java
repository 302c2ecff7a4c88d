/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: decides which advertisements a scan reports. */
package com.cyritro.sweetblue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ScanFilter
{
	final class ScanEvent
	{
		private final String m_name;
		private final String m_macAddress;
		private final List<UUID> m_services;
		private final Map<UUID, byte[]> m_serviceData;

		ScanEvent(String name, String macAddress, List<UUID> services, Map<UUID, byte[]> serviceData)
		{
			m_name = name;
			m_macAddress = macAddress;
			m_services = services;
			m_serviceData = serviceData;
		}

		public String name_native()				{ return m_name; }
		public String macAddress()				{ return m_macAddress; }
		public List<UUID> advertisedServices()	{ return m_services; }
		public Map<UUID, byte[]> serviceData()	{ return m_serviceData; }
	}

	final class Please
	{
		private final boolean m_ack;

		private Please(boolean ack)
		{
			m_ack = ack;
		}

		public static Please acknowledgeIf(boolean condition)
		{
			return new Please(condition);
		}

		boolean ack()
		{
			return m_ack;
		}
	}

	Please onEvent(ScanEvent e);
}
