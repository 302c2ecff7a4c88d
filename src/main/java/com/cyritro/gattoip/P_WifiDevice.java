/*
 * Represents one discovered network device keyed by pairing id, owning a P_WifiSocket that carries
 * connect, send, identify and get-id traffic to its address. A shared NULL instance, built with
 * isNull true and no socket, stands in for a missing device. Most methods check isNull first and
 * return false, NULL_DEVICE or a disconnected state instead of touching the socket. Requests build
 * their packet from the GoIPDevice found under the current pairing id, and socket replies go back
 * through GoIPManager, which posts the parsed response to the caller's listener.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.GetIdRequest;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.IdentifyRequest;
import com.cyritro.gattoip.packet.P_InternalResponseListener;
import com.cyritro.gattoip.packet.P_ResponseFactory;
import com.cyritro.gattoip.util.UsesCustomNull;

import java.net.InetAddress;

final class P_WifiDevice implements UsesCustomNull
{
	private final InetAddress mAddress;
	private final String m_macAddress;
	private final P_WifiSocket m_rawSocket;
	private final String m_name;

	private ConnectionFailListener m_failListener;
	private P_GoIPWifiTransport m_transport;

	/**
	 * Starts empty and is filled by setPairingId; getId and sendIdentify look up the GoIPDevice
	 * with whatever value it holds at call time.
	 */
	private String m_pairingId = "";

	public static final P_WifiDevice NULL = new P_WifiDevice(null, "", "NULL", null, true);
	private final boolean m_isNull;
	private final P_WifiManager m_wifiMngr;

	public P_WifiDevice(P_WifiManager manager, String macAddress, String name, InetAddress address, boolean isNull)
	{
		m_isNull = isNull;
		m_wifiMngr = manager;
		m_macAddress = macAddress;
		m_name = name;
		mAddress = address;

		// The socket is created with this device as its owner, except for the null instance, which
		// never gets one.
		if (isNull)
			m_rawSocket = null;
		else
			m_rawSocket = new P_WifiSocket(this);
	}

	public final boolean connect()
	{
		if (isNull()) return false;

		return m_rawSocket.connect(mAddress);
	}

	final MethodResult connect_private(P_WifiSocket.WifiSocketListener listener)
	{
		if (isNull()) return MethodResult.NULL_DEVICE;
		// Covers a non-null device whose socket is missing by reporting a transport failure rather
		// than throwing.
		if (m_rawSocket == null) return MethodResult.TRANSPORT_FAILURE;

		return m_rawSocket.connect_private(mAddress, listener);
	}

	public final void disconnect()
	{
		if (isNull()) return;

		m_rawSocket.disconnect();
	}

	public final void dispatchEvent(ConnectionFailListener.ConnectionFailEvent event)
	{
		m_failListener.onEvent(event);
	}

	final MethodResult getId(final GetIdRequest request, final GetIdListener listener_nullable)
	{
		if (isNull())							return MethodResult.NULL_DEVICE;
		if (m_rawSocket == null)				return MethodResult.TRANSPORT_FAILURE;

		final GoIPDevice goipDevice = GoIPManager.get().getDevice(m_pairingId);

		return m_rawSocket.getId(mAddress, request.buildPacket(goipDevice), new P_InternalResponseListener()
		{
			@Override
			public void onEvent(Data responseData)
			{
				// The listener may be null; the reply bytes are parsed into a get-id response and
				// handed to the manager's event posting.
				GoIPManager.get().postEvent(listener_nullable, P_ResponseFactory.newGetIdResponse(responseData.data()));
			}
		});
	}

	public final InetAddress getIpAddress()
	{
		return mAddress;
	}

	public final String getMacAddress()
	{
		return m_macAddress;
	}

	public final String getName()
	{
		return m_name;
	}

	public final String getPairingId()
	{
		return m_pairingId;
	}

	public final PE_WifiSocketState getSocketState()
	{
		// The null device reports disconnected because it has no socket to ask.
		if (isNull())
			return PE_WifiSocketState.DISCONNECTED;
		else
			return m_rawSocket.getState();
	}

	final P_GoIPWifiTransport getTransport()
	{
		return m_transport;
	}

	@Override
	public final boolean isNull()
	{
		return m_isNull;
	}

	public final void killConnectThread()
	{
		if (isNull()) return;
		m_rawSocket.killConnectThread();
	}

	public final void removePairingCalled()
	{
		m_rawSocket.removePairingCalled();
	}

	public final boolean sendData(byte[] data)
	{
		if (isNull())									return false;

		return m_rawSocket.sendData(data);
	}

	final MethodResult sendIdentify(final IdentifyRequest request, final IdentifyListener listener_nullable)
	{
		if (isNull())						return MethodResult.NULL_DEVICE;
		if (m_rawSocket == null)			return MethodResult.TRANSPORT_FAILURE;

		final GoIPDevice goipDevice = GoIPManager.get().getDevice(m_pairingId);

		return m_rawSocket.sendIdentify(mAddress, request.buildPacket(goipDevice), new P_InternalResponseListener()
		{
			@Override
			public void onEvent(Data responseData)
			{
				GoIPManager.get().postEvent(listener_nullable, P_ResponseFactory.newIdentifyResponse(responseData.data()));
			}
		});
	}

	public final void setConnectionFailListener(ConnectionFailListener listener)
	{
		m_failListener = listener;
	}

	public final void setPairingId(String pairingId)
	{
		m_pairingId = pairingId;
	}

	public final void setSocketListener(P_WifiSocket.WifiSocketListener listener)
	{
		// Null devices have no socket, so the listener is dropped for them.
		if (m_rawSocket != null)
			m_rawSocket.setSocketListener(listener);
	}

	final void setTransport(P_GoIPWifiTransport transport)
	{
		m_transport = transport;
	}
}
