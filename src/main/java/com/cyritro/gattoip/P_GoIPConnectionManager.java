/*
 * Validates a device before a connection attempt and reports rejections through the manager's
 * event posting. A null device or one not in the DISCONNECTED state produces a
 * ConnectionFailEvent, which is both posted and returned as a status. Otherwise the attempt goes
 * to the device's connect_private, and Status.NULL signals that no failure happened here.
 */
package com.cyritro.gattoip;

final class P_GoIPConnectionManager
{

	private final GoIPDevice m_device;

	public P_GoIPConnectionManager(GoIPDevice device)
	{
		m_device = device;
	}

	public final ConnectionFailListener.Status connect(ConnectionFailListener listener, GoIPTransportType startingTransport)
	{
		if (m_device.isNull())
		{
			final ConnectionFailListener.Status status = ConnectionFailListener.Status.NULL_DEVICE;
			dispatchEvent(listener, m_device.newEvent(status, startingTransport));
			return status;
		}
		else if (!m_device.is(GoIPDeviceState.DISCONNECTED))
		{
			final ConnectionFailListener.Status status = ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED;
			dispatchEvent(listener, m_device.newEvent(status, startingTransport));
			return status;
		}
		else
		{
			m_device.connect_private(listener);
			// Status.NULL only means the request was handed off; later failures arrive through the
			// listener.
			return ConnectionFailListener.Status.NULL;
		}
	}

	/**
	 * Returns the event it was given, so callers can post and keep the event in one step.
	 */
	public final ConnectionFailListener.ConnectionFailEvent dispatchEvent(ConnectionFailListener listener, ConnectionFailListener.ConnectionFailEvent event)
	{
		m_device.getManager().postEvent(listener, event);
		return event;
	}
}
