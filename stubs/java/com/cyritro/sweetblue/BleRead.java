/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a read of one characteristic. */
package com.cyritro.sweetblue;

import java.util.UUID;

public final class BleRead extends BleOp
{
	ReadWriteListener m_listener;

	public BleRead(UUID serviceUuid, UUID charUuid)
	{
		super(serviceUuid, charUuid);
	}

	public BleRead(BleRead other)
	{
		super(other.m_serviceUuid, other.m_charUuid);
		m_listener = other.m_listener;
	}

	public BleRead setReadWriteListener(ReadWriteListener listener)
	{
		m_listener = listener;
		return this;
	}
}
