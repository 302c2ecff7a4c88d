/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: what a device last advertised. */
package com.cyritro.sweetblue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ScanInfo
{
	private final byte[] m_manufacturerData;
	private final Map<UUID, byte[]> m_serviceData;

	ScanInfo(byte[] manufacturerData, Map<UUID, byte[]> serviceData)
	{
		m_manufacturerData = manufacturerData == null ? new byte[0] : manufacturerData.clone();
		m_serviceData = Collections.unmodifiableMap(new HashMap<>(serviceData));
	}

	public byte[] getManufacturerData()
	{
		return m_manufacturerData.clone();
	}

	public Map<UUID, byte[]> getServiceData()
	{
		return m_serviceData;
	}
}
