/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: callback of a read, write or MTU negotiation. */
package com.cyritro.sweetblue;

import java.util.UUID;

public interface ReadWriteListener
{
	enum Status
	{
		SUCCESS,
		NULL_DEVICE,
		NOT_CONNECTED,
		NO_MATCHING_TARGET,
		REMOTE_GATT_FAILURE,
		TIMED_OUT,
		CANCELLED_FROM_DISCONNECT
	}

	enum Type
	{
		READ, WRITE, NOTIFICATION, MTU
	}

	final class ReadWriteEvent
	{
		private final BleDevice m_device;
		private final Type m_type;
		private final UUID m_serviceUuid;
		private final UUID m_charUuid;
		private final Status m_status;
		private final byte[] m_data;
		private final int m_mtu;

		ReadWriteEvent(BleDevice device, Type type, UUID serviceUuid, UUID charUuid, Status status, byte[] data, int mtu)
		{
			m_device = device;
			m_type = type;
			m_serviceUuid = serviceUuid;
			m_charUuid = charUuid;
			m_status = status;
			m_data = data == null ? new byte[0] : data;
			m_mtu = mtu;
		}

		public BleDevice device()	{ return m_device; }
		public Type type()			{ return m_type; }
		public UUID serviceUuid()	{ return m_serviceUuid; }
		public UUID charUuid()		{ return m_charUuid; }
		public Status status()		{ return m_status; }
		public byte[] data()		{ return m_data; }
		public int mtu()			{ return m_mtu; }

		public boolean wasSuccess()
		{
			return m_status == Status.SUCCESS;
		}

		@Override public String toString()
		{
			return "ReadWriteEvent{" + m_type + ", " + m_charUuid + ", " + m_status + ", " + m_data.length + " bytes}";
		}
	}

	void onEvent(ReadWriteEvent e);
}
