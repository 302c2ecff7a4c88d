/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a write of bytes to one characteristic. */
package com.cyritro.sweetblue;

import java.util.UUID;

public final class BleWrite extends BleOp
{
	ReadWriteListener m_listener;
	byte[] m_bytes = new byte[0];

	public BleWrite(UUID serviceUuid, UUID charUuid)
	{
		super(serviceUuid, charUuid);
	}

	public BleWrite(BleWrite other)
	{
		super(other.m_serviceUuid, other.m_charUuid);
		m_listener = other.m_listener;
		m_bytes = other.m_bytes;
	}

	public BleWrite setBytes(byte[] bytes)
	{
		m_bytes = bytes == null ? new byte[0] : bytes.clone();
		return this;
	}

	public BleWrite setReadWriteListener(ReadWriteListener listener)
	{
		m_listener = listener;
		return this;
	}
}
