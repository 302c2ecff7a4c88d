/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: common part of a read, write or notify on one characteristic. */
package com.cyritro.sweetblue;

import java.util.UUID;

abstract class BleOp
{
	final UUID m_serviceUuid;
	final UUID m_charUuid;

	BleOp(UUID serviceUuid, UUID charUuid)
	{
		m_serviceUuid = serviceUuid;
		m_charUuid = charUuid;
	}
}
