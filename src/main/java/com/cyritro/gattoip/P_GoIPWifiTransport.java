/*
 * Carries GoIP traffic for one P_WifiDevice and reports its state to the owning GoIPDevice. send
 * only queues a SendEntry on the socket update thread. onUpdate then writes queued entries one at
 * a time, holding each in flight until received data ends reading, and resends on write timeout up
 * to the configured retry count before reporting OPERATION_TIMED_OUT. sendLock guards the queue
 * and the in-flight entry, processingSend marks an outstanding write, and socket connect,
 * disconnect and reconnect events reset them. init_internal must run before state, timeout or
 * logging calls, since these all go through m_device_goip.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.GetIdRequest;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.IdentifyRequest;
import com.cyritro.gattoip.packet.RemovePairingRequest;
import com.cyritro.gattoip.packet.ResponseListener;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.gattoip.util.Percent;
import com.cyritro.gattoip.util.State;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *   Class responsible for a GoIP device over a wifi socket.
 */
public final class P_GoIPWifiTransport extends PA_GoIPTransport
{
	private GoIPDevice m_device_goip;
	private final P_WifiDevice m_device_wifi;
	private final P_SocketThreadManager m_socketMgr;
	private final TransportWifiSocketListener m_socketListener;
	/**
	 * Mask from the last intentional state dispatch, used as the old mask for the next one.
	 */
	private int m_laggingStateMask = 0;
	/**
	 * Time of the last write or retry, from which the write timeout is measured.
	 */
	private long m_lastSend;

	private final AtomicBoolean processingSend;
	private final Object sendLock = new Object();

	/**
	 * Entry currently in flight, or null when none is outstanding or after a timeout or
	 * disconnect.
	 */
	private SendEntry m_cachedEntry;

	private final LinkedList<SendEntry> m_sendQueue;

	private static final class SendEntry
	{
		/**
		 * data goes on the socket, rawData is handed back to the device on timeout, and mRetries
		 * counts resends of this entry.
		 */
		private final byte[] data;
		private final byte[] rawData;
		private byte mRetries = 0;

		public SendEntry(byte[] data, byte[] raw)
		{
			this.data = data;
			rawData = raw;
		}
	}

	/**
	 *   Creates a new transport with the given device.
	 */
	P_GoIPWifiTransport(P_WifiDevice device_wifi)
	{
		m_device_wifi = device_wifi;

		device_wifi.setTransport(this);
		device_wifi.setConnectionFailListener(new ConnectionFailListener() {
			@Override
			public void onEvent(ConnectionFailListener.ConnectionFailEvent event) {
				// Rewraps the wifi device's failure event so listeners see the GoIPDevice;
				// m_device_goip is read when the event fires, so it comes from init_internal.
				dispatchConnectionFailEvent(ConnectionFailListener.ConnectionFailEvent.replaceDevice(m_device_goip, event));
			}
		});

		m_socketListener = new TransportWifiSocketListener();

		if( device_wifi != null )
		{
			device_wifi.setSocketListener(m_socketListener);
		}

		processingSend = new AtomicBoolean(false);
		m_sendQueue = new LinkedList<>();

		m_socketMgr = P_SocketThreadManager.get();
	}


	@Override public final void onUpdate(long currentTime)
	{
		SendEntry currentSend;
		synchronized (sendLock)
		{
			// Grab a local reference to "m_cachedEntry", which is also accessed outside of this method.
			if( !processingSend.get() && !m_sendQueue.isEmpty() )
			{
				// A new entry starts only while nothing is in flight, so at most one write is
				// outstanding; three queued sends go out on three separate updates.
				processingSend.set(true);
				m_lastSend = currentTime;
				m_cachedEntry = m_sendQueue.poll();
				m_device_wifi.sendData(m_cachedEntry.data);
			}
			currentSend = m_cachedEntry;
		}
		// Works on the local copy taken under the lock, so a disconnect clearing m_cachedEntry
		// meanwhile does not affect this check.
		if (writeTimedOut(currentTime, currentSend))
		{
			// Lets "retry" this write, eh?
			if( currentSend.mRetries < m_device_goip.getManager().getConfig().wifiFailedReadWriteRetries)
			{
				// With wifiFailedReadWriteRetries set to 2, an entry is written up to three times,
				// the first send plus two retries, before it times out.
				currentSend.mRetries++;
				m_device_goip.getManager().getLogger().d("WifiTransport", "Write timed out, retrying...");
				// Restarts the timer so the next timeout is measured from this resend.
				m_lastSend = currentTime;
				m_device_wifi.sendData(currentSend.data);
			}
			else
			{
				m_device_goip.getManager().postError(GoIPError.OPERATION_TIMED_OUT, "Write to device timed out!");
				m_device_goip.getManager().getLogger().e("WifiTransport", "Write operation timed out!");
				// Notify our parent device about this
				m_device_goip.timeOutSend(currentSend.rawData);
				// Clearing the entry and flag lets onUpdate start the next queued entry on a later
				// update.
				synchronized (sendLock)
				{
					m_cachedEntry = null;
					processingSend.set(false);
				}
			}
		}
	}

	/**
	 *   Checks to see if the current operation has timed out.
	 */
	private boolean writeTimedOut(long currentTime, SendEntry entry)
	{
		// Only an in-flight entry can time out, and a disabled writeTimeout never does; e.g. a
		// last send at 1000 with a 5000 ms timeout expires once currentTime reaches 6000.
		if( processingSend.get() && entry != null )
		{
			if( Interval.isEnabled(m_device_goip.getManager().getConfig().writeTimeout) )
			{
				return m_lastSend + m_device_goip.getManager().getConfig().writeTimeout.millis() <= currentTime;
			}
		}

		return false;
	}

	private void dispatchIntentionalStateEvent()
	{
		int oldStateMask = m_laggingStateMask;
		// Reports the change from the last recorded mask to the current one and records the new
		// mask for next time.
		int newStateMask = m_laggingStateMask = getStateMask();

		m_device_goip.dispatchStateEvent(oldStateMask, newStateMask, State.ChangeIntent.INTENTIONAL);
	}

	@Override public final void init_internal(GoIPDevice device)
	{
		m_device_goip = device;
		// Seeds the lagging mask here because getStateMask needs m_device_goip, which is set on
		// the line before.
		m_laggingStateMask = getStateMask();
	}

	@Override public final boolean connect_transport()
	{
		int oldMask = getStateMask();

		if( m_device_wifi.connect() )
		{
			int newMask = getStateMask();

			m_device_goip.dispatchIntentionalStateEvent(oldMask, newMask);

			return true;
		}
		else
		{
			// A refused connect is reported to failure listeners as already connecting or
			// connected.
			dispatchConnectionFailEvent(newFailEvent(ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED));

			return false;
		}
	}

	@Override final public MethodResult connect_transport_private(final Runnable onConnectedAction)
	{
		// Temporary listener that only runs onConnectedAction on connect and ends reading on any
		// data; all other socket events are ignored.
		P_WifiSocket.WifiSocketListener listener = new P_WifiSocket.WifiSocketListener()
		{
			@Override public final void onSocketConnected()
			{
				onConnectedAction.run();
			}

			@Override public final PA_GoIPTransport.TransportListener.ReceiveResult onSocketReceivedData(byte[] byteArray)
			{
				return PA_GoIPTransport.TransportListener.ReceiveResult.DONE_READING;
			}
			@Override public final void onSocketDisconnected() {			}
			@Override public final void onSocketReconnect() {}
			@Override public final void onSocketReconnected() {}
		};

		return m_device_wifi.connect_private(listener);
	}

	@Override final void prePairingSend(GoIPRequest request, ResponseListener listener)
	{
		if( request instanceof RemovePairingRequest )
		{
			// Only a pairing-removal request is passed on to the wifi device; other requests go
			// out unchanged.
			m_device_wifi.removePairingCalled();
		}
	}

	@Override public final void disconnect()
	{
		m_device_wifi.disconnect();
	}

	@Override final public void send(final byte[] data, final byte[] rawData)
	{
		// post to update thread
		m_socketMgr.postToUpdateThread(
				new Runnable()
				{
					@Override public void run()
					{
						synchronized (sendLock)
						{
							// The arrays are stored without copying. The add runs on the update
							// thread under sendLock, the same lock onUpdate and the socket
							// callbacks use for the queue.
							m_sendQueue.add(new SendEntry(data, rawData));
						}
					}
				});
	}

	@Override final public MethodResult getId(GetIdListener listener)
	{
		GetIdRequest request = new GetIdRequest();

		return m_device_wifi.getId(request, listener);
	}

	@Override final public MethodResult identify(IdentifyListener listener)
	{
		IdentifyRequest request = new IdentifyRequest();

		return m_device_wifi.sendIdentify(request, listener);
	}

	@Override public final int getStateMask()
	{
		// A pairing id the manager does not hold gives UNDISCOVERED with DISCONNECTED, whatever
		// the socket state. Otherwise the result is DISCOVERED plus bits from the socket state,
		// with CONNECTING_OVERALL added while connecting, connected or reconnecting.
		if( !m_device_goip.getManager().hasDevice(m_device_goip.getPairingId()) )
		{
			return GoIPDeviceState.UNDISCOVERED.or(GoIPDeviceState.DISCONNECTED);
		}
		else
		{
			PE_WifiSocketState socketState = m_device_wifi.getSocketState();

			if( socketState == PE_WifiSocketState.DISCONNECTED )
			{
				return GoIPDeviceState.DISCOVERED.or(GoIPDeviceState.DISCONNECTED);
			}
			else if( socketState == PE_WifiSocketState.CONNECTING )
			{
				return GoIPDeviceState.DISCOVERED.or(GoIPDeviceState.CONNECTING_OVERALL.or(GoIPDeviceState.CONNECTING));
			}
			else if( socketState == PE_WifiSocketState.CONNECTED )
			{
				return GoIPDeviceState.DISCOVERED.or(GoIPDeviceState.CONNECTING_OVERALL.or(GoIPDeviceState.CONNECTED));
			}
			else if( socketState == PE_WifiSocketState.RECONNECTING )
			{
				return GoIPDeviceState.DISCOVERED.or(GoIPDeviceState.CONNECTING_OVERALL.or(GoIPDeviceState.RECONNECTING));
			}
			else
			{
				m_device_goip.getManager().ASSERT(false, "Unhandled wifi socket state!");

				return GoIPDeviceState.DISCOVERED.or(GoIPDeviceState.DISCONNECTED);
			}
		}
	}

	@Override public final GoIPTransportType getTransportType()
	{
		return GoIPTransportType.WIFI;
	}

	@Override public final int getMtu()															{		return Integer.MAX_VALUE;			}

	@Override public final int getRssi()															{		return 0;			}

	@Override public final Percent getRssiPercent()												{		return Percent.HUNDRED;			}

	@Override public final boolean isNull()													{		return false;			}

	public final InetAddress getIpAddress()
	{
		return m_device_wifi.getIpAddress();
	}

	/**
	 * Returns the underlying wifi device.
	 */
	public P_WifiDevice getWifiDevice()
	{
		return m_device_wifi;
	}

	private final class TransportWifiSocketListener implements P_WifiSocket.WifiSocketListener
	{
		@Override public final void onSocketConnected()
		{
			// Clears any outstanding write flag so the queue is not blocked by a write from before
			// the connection.
			processingSend.set(false);
			dispatchConnectedEvent();
		}

		@Override public final void onSocketDisconnected()
		{
			// Drops queued and in-flight writes; they are not reported through timeOutSend.
			processingSend.set(false);
			synchronized (sendLock)
			{
				m_sendQueue.clear();
				m_cachedEntry = null;
			}
			dispatchDisconnectedEvent();
		}

		@Override public final PA_GoIPTransport.TransportListener.ReceiveResult onSocketReceivedData(byte[] byteArray)
		{
			PA_GoIPTransport.TransportListener.ReceiveResult result = dispatchDataReceivedEvent(byteArray);
			// The flag is cleared only once the listener finishes reading, letting the next entry
			// start. While more data is expected the current entry stays in flight and its timeout
			// keeps running.
			if( !result.readMore() )
			{
				processingSend.set(false);
			}

			return result;
		}

		@Override public final void onSocketReconnect()
		{
			// Clears pending writes like a disconnect, then marks the transport RECONNECTING,
			// resets the encryption layer and tells any pair manager. m_pairMgr is copied to a
			// local so the null check and the call read the same value.
			processingSend.set(false);
			synchronized (sendLock)
			{
				m_sendQueue.clear();
				m_cachedEntry = null;
			}
			m_device_goip.onReconnectAttempt(P_GoIPWifiTransport.this);
			m_transportStateManager.add(GoIPDeviceState.RECONNECTING);
			getEncryptionLayer().onTransportDisconnected();
			P_GoIPPairManager pairMgr = m_pairMgr;
			if( pairMgr != null )
			{
				pairMgr.onTransportDisconnect();
			}
		}

		@Override public final void onSocketReconnected()
		{
			dispatchConnectedEvent();
		}
	}
}
