/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: callback of notification enabling and of notifications received. */
package com.cyritro.sweetblue;

import java.util.UUID;

public interface NotificationListener
{
	enum Type
	{
		ENABLING_NOTIFICATION,
		DISABLING_NOTIFICATION,
		NOTIFICATION,
		INDICATION;

		/**
		 * Whether this is data the remote device sent by itself.
		 */
		public boolean isNativeNotification()
		{
			return this == NOTIFICATION || this == INDICATION;
		}
	}

	final class NotificationEvent
	{
		private final BleDevice m_device;
		private final Type m_type;
		private final UUID m_serviceUuid;
		private final UUID m_charUuid;
		private final ReadWriteListener.Status m_status;
		private final byte[] m_data;

		NotificationEvent(BleDevice device, Type type, UUID serviceUuid, UUID charUuid, ReadWriteListener.Status status, byte[] data)
		{
			m_device = device;
			m_type = type;
			m_serviceUuid = serviceUuid;
			m_charUuid = charUuid;
			m_status = status;
			m_data = data == null ? new byte[0] : data;
		}

		public BleDevice device()					{ return m_device; }
		public Type type()							{ return m_type; }
		public UUID serviceUuid()					{ return m_serviceUuid; }
		public UUID charUuid()						{ return m_charUuid; }
		public ReadWriteListener.Status status()	{ return m_status; }
		public byte[] data()						{ return m_data; }

		public boolean wasSuccess()
		{
			return m_status == ReadWriteListener.Status.SUCCESS;
		}
	}

	void onEvent(NotificationEvent e);
}
