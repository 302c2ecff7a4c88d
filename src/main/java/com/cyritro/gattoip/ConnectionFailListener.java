/*
 * Defines the callback that reports a failed GoIP device connection, and the event it carries.
 * Status names the failure reasons, and two mappers turn SweetBlue reconnect statuses and GoIP
 * packet errors into these reasons. ConnectionFailEvent bundles the device, reason, transport
 * type, failure count and an optional packet error. Only mError can change after construction,
 * through setError.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.util.Event;
import com.cyritro.gattoip.util.GoIPListener;
import com.cyritro.gattoip.util.UsesCustomNull;
import com.cyritro.gattoip.util.Utils_String;
import com.cyritro.sweetblue.DeviceReconnectFilter;

public interface ConnectionFailListener extends GoIPListener<ConnectionFailListener.ConnectionFailEvent>
{
	/**
	 * This enum represents various reasons for device connection failure.
	 */
	enum Status implements UsesCustomNull
	{
		INITIALIZED,
		INIT_TXN_FAILED,
		NULL,
		NULL_DEVICE,
		NO_PASSWORD,
		ALREADY_CONNECTING_OR_CONNECTED,
		DISCOVERING_SERVICES_FAILED,
		ALREADY_PAIRED,
		PAIRING_PROXIMITY_FAILED,
		PAIRING_AUTHENTICATION,
		PAIRING_MAX_PEERS,
		PAIRING_MAX_TRIES,
		PAIRING_BUSY,
		PAIRING_OUT_OF_RANGE,
		PAIRING_IN_PROGRESS,
		PAIRING_NOT_AVAILABLE,
		PAIRING_FAILED,
		GOIP_INIT_TXN_FAILED,
		GOIP_INIT_TXN_CREATION_FAILED,
		TRANSPORT_NOT_AVAILABLE,
		EMPTY_PACKET,
		TIMED_OUT,
		IOT_NOT_READY,
		EXPLICIT_DISCONNECT,
		ROGUE_DISCONNECT,
		NETWORK_UNREACHABLE,
		NATIVE_CONNECTION_FAILED;
		
		/**
		 * Maps a SweetBlue reconnect status onto the matching GoIP reason by name, except
		 * AUTHENTICATION_FAILED, which becomes PAIRING_FAILED.
		 */
		static Status fromBle(DeviceReconnectFilter.Status status)
		{
			switch(status)
			{
				case NULL:							return Status.NULL;
				case NULL_DEVICE:					return Status.NULL_DEVICE;
				case ALREADY_CONNECTING_OR_CONNECTED:return Status.ALREADY_CONNECTING_OR_CONNECTED;
				case DISCOVERING_SERVICES_FAILED:	return Status.DISCOVERING_SERVICES_FAILED;
				case AUTHENTICATION_FAILED:			return Status.PAIRING_FAILED;
				case ROGUE_DISCONNECT:				return Status.ROGUE_DISCONNECT;
				case NATIVE_CONNECTION_FAILED:		return Status.NATIVE_CONNECTION_FAILED;
				case EXPLICIT_DISCONNECT:			return Status.EXPLICIT_DISCONNECT;
			}
			// Any SweetBlue status not matched above, such as a timeout-like value, ends up here
			// as NATIVE_CONNECTION_FAILED.
			return Status.NATIVE_CONNECTION_FAILED;
		}
		
		/**
		 * Only pairing errors have their own reasons; the names differ in places, so
		 * PAIRING_NOT_IN_PROXIMITY becomes PAIRING_PROXIMITY_FAILED.
		 */
		static Status fromGoipError(GoIPPacket.Error error)
		{
			switch(error)
			{
				case PAIRING_AUTHENTICATION:	return PAIRING_AUTHENTICATION;
				case PAIRING_BUSY:				return PAIRING_BUSY;
				case PAIRING_ERROR:				return PAIRING_FAILED;
				case PAIRING_IN_PROGRESS:		return PAIRING_IN_PROGRESS;
				case PAIRING_MAX_PEERS:			return PAIRING_MAX_PEERS;
				case PAIRING_MAX_TRIES:			return PAIRING_MAX_TRIES;
				case PAIRING_NOT_IN_PROXIMITY:	return PAIRING_PROXIMITY_FAILED;
				case PAIRING_UNAVAILABLE:		return PAIRING_NOT_AVAILABLE;
				case PAIRING_OUT_OF_RANGE:		return PAIRING_OUT_OF_RANGE;
				// Every other packet error, including ones that have nothing to do with pairing,
				// is reported as PAIRING_FAILED.
				default:						return PAIRING_FAILED;
			}
		}

		/**
		 * Convenience method that returns <code>this == {@link Status#NULL}</code>.
		 */
		@Override
		public boolean isNull()
		{
			return this == NULL;
		}
	}

	/**
	 * Event data for {@link ConnectionFailListener}.
	 */
	class ConnectionFailEvent extends Event implements UsesCustomNull
	{
		private final GoIPDevice m_device;
		private final Status m_status;
		private final int m_failureCount;
		private final GoIPTransportType m_transportType;
		/**
		 * The INITIALIZED default never survives construction, because the full constructor always
		 * assigns the passed error over it.
		 */
		private GoIPPacket.Error mError = GoIPPacket.Error.INITIALIZED;

		/**
		 * Convenience constructor without an error
		 */
		ConnectionFailEvent(GoIPDevice device, Status status, GoIPTransportType transportType, int failureCount)
		{
			// Passes null as the error, so error() returns null for these events until setError is
			// called.
			this(device, status, transportType, failureCount, null);
		}

		/**
		 * Builds a new event for another device that keeps the status, transport type, failure
		 * count and current error; the source event is left unchanged.
		 */
		static ConnectionFailEvent replaceDevice(GoIPDevice device, ConnectionFailEvent event)
		{
			return new ConnectionFailEvent(device, event.status(), event.transportType(), event.failureCount(), event.error());
		}
		
		/**
		 * The device that failed to connect.
		 */
		public GoIPDevice device()
		{
			return m_device;
		}
		
		/**
		 * Error state of the device
		 */
		public GoIPPacket.Error error()
		{
			return mError;
		}

		/**
		 * Returns the current failure count.
		 */
		public int failureCount()
		{
			return m_failureCount;
		}

		/**
		 * Convenience method that returns whether {@link #status()} is {@link Status#NULL}.
		 */
		@Override
		public boolean isNull()
		{
			// An event counts as null only when its status is Status.NULL, whatever its device or
			// error.
			return status().isNull();
		}

		/**
		 * This is the only way to change an event after it is built, so code that has already read
		 * error() will not see the new value.
		 */
		void setError(GoIPPacket.Error error)
		{
			this.mError = error;
		}
		
		/**
		 * Returns the reason this connection failed.
		 */
		public Status status()
		{
			return m_status;
		}
		
		@Override public String toString()
		{
			// Null events print just "NULL"; other events print only the device and status,
			// leaving out the count, transport type and error.
			return this.isNull() ? Status.NULL.name() : Utils_String.toString
				(
					this.getClass(),
					"device", device(),
					"status", status()
				);
		}
		
		/**
		 * {@link GoIPTransportType} via which this failure occurred.
		 */
		public GoIPTransportType transportType()
		{
			return m_transportType;
		}

		/**
		 * Full constructor
		 */
		ConnectionFailEvent(GoIPDevice device, Status status, GoIPTransportType transportType, int failureCount, GoIPPacket.Error error)
		{
			m_device = device;
			m_status = status;
			mError = error;
			m_failureCount = failureCount;
			m_transportType = transportType;
		}
	}

}
