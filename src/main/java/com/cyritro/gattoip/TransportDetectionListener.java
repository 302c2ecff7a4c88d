package com.cyritro.gattoip;

public interface TransportDetectionListener
{
	/**
	 * Where a detected transport came from.
	 */
	public static enum Source
	{
		/**
		 * A scan result.
		 */
		SCAN,

		/**
		 * A new {@link GoIPDevice} instance was created.
		 */
		NEW_DEVICE,

		/**
		 * A new transport.
		 */
		NEW_TRANSPORT;
	}

	/**
	 * See {@link #onNewTransportDetected(com.cyritro.gattoip.TransportDetectionListener.TransportDetectionEvent)} for in-context documentation.
	 */
	public static enum DetectAction
	{
		/**
		 * Save off the event for later usage.
		 */
		SAVE,

		/**
		 * Save off the event AND also connect.
		 */
		CONNECT,

		/**
		 * Do nothing, and don't save off the event.
		 */
		DROP
	}

	/**
	 * See {@link #onTransportConnected(TransportDetectionEvent)} for in-context documentation.
	 */
	public static enum ConnectedAction
	{
		/**
		 * Switch to the new transport.
		 */
		SWITCH_TRANSPORT,

		/**
		 * Switch to the new transport and disconnect <i>and clear out data from</i> the old transport.
		 */
		SWITCH_AND_INVALIDATE_OLD,

		/**
		 * Switch to the new transport and disconnect the old transport, <i>but save off its data</i>.
		 */
		SWITCH_AND_DISCONNECT_OLD,

		/**
		 * Don't swap transports, just disconnect the new transport.
		 */
		DISCONNECT_NEW,

		/**
		 * Dismiss the event, delete the new {@link PA_GoIPTransport} and invalidate the {@link TransportDetectionEvent#transport()}.
		 */
		INVALIDATE_NEW,

		/**
		 * Do nothing.
		 */
		DO_NOTHING;
	};

	/**
	 * See {@link #onTransportConnectFailed(ConnectionFailListener.ConnectionFailEvent)} for in-context documentation.
	 */
	enum FailAction
	{
		/**
		 * Retry the new transport connection.
		 */
		RETRY,

		/**
		 * Do nothing.
		 */
		DO_NOTHING,

		/**
		 * Like {@link ConnectedAction#INVALIDATE_NEW}, get rid of the new transport.
		 */
		INVALIDATE_NEW
	};

	/**
	 * Used to provide data to {@link #onNewTransportDetected(TransportDetectionEvent)} and {@link #onTransportConnected(TransportDetectionEvent)}.
	 */
	final static public class TransportDetectionEvent
	{
		private final GoIPDevice m_device;
		private final GoIPTransportType m_currentTransportType;
		private final Source m_source;
		private final PA_GoIPTransport m_newTransport;
		private final Object m_metaData;

		TransportDetectionEvent(GoIPDevice device, PA_GoIPTransport newTransport)
		{
			// Events built this way have a null source and null metadata, so source() and
			// metaData() may return null.
			this(device, null, null, newTransport);
		}

		TransportDetectionEvent(GoIPDevice device, Source source, Object metaData, PA_GoIPTransport newTransport)
		{
			m_device = device;
			m_source = source;
			m_metaData = metaData;
			m_newTransport = newTransport;
			// Captured at construction, so it keeps the device's type from that moment even after
			// a later transport switch.
			m_currentTransportType = device.getTransportType();
		}

		/**
		 * Returns the transport type the {@link GoIPDevice} had when this event was created, which can be the same as {@link #newTransportType()}.
		 */
		public GoIPTransportType currentTransportType()
		{
			return m_currentTransportType;
		}

		/**
		 * Returns the associated {@link GoIPDevice}.
		 */
		public GoIPDevice device()
		{
			return m_device;
		}

		/**
		 * See {@link Source#SCAN}, {@link Source#NEW_DEVICE}, and {@link Source#NEW_TRANSPORT}.
		 */
		public Source source()
		{
			return m_source;
		}

		/**
		 * Returns the metadata attached to this event, cast to the caller's type. May be null.
		 */
		public <T> T metaData()
		{
			// Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
			// result, not here.
			return (T) m_metaData;
		}

		/**
		 * Returns the transport type of the new {@link PA_GoIPTransport} this event regards.
		 */
		public GoIPTransportType newTransportType()
		{
			// Throws NullPointerException if the event was built with a null transport.
			return m_newTransport.getTransportType();
		}


		/**
		 * Package-private, so listeners outside the package can read the transport type but never
		 * reach the transport object.
		 */
		PA_GoIPTransport transport()
		{
			return m_newTransport;
		}
	}

	/**
	 * Called when a new transport is detected.
	 */
	DetectAction onNewTransportDetected(final TransportDetectionEvent event);

	/**
	 * Called when a transport connection attempt fails.
	 */
	FailAction onTransportConnectFailed(final ConnectionFailListener.ConnectionFailEvent event);

	/**
	 * Reports a device whose transport changed from oldTransportType to newTransportType.
	 */
	void onTransportSwitched(final GoIPDevice device, final GoIPTransportType oldTransportType, final GoIPTransportType newTransportType);

	/**
	 * Called when a new {@link PA_GoIPTransport} has connected. The return value decides what to do with the new and old transports.
	 */
	ConnectedAction onTransportConnected(final TransportDetectionEvent event);
}
