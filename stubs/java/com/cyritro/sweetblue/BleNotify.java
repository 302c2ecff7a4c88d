/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: enabling notifications of one characteristic. */
package com.cyritro.sweetblue;

import java.util.UUID;

public final class BleNotify extends BleOp
{
	NotificationListener m_listener;

	public BleNotify(UUID serviceUuid, UUID charUuid)
	{
		super(serviceUuid, charUuid);
	}

	public BleNotify setNotificationListener(NotificationListener listener)
	{
		m_listener = listener;
		return this;
	}
}
