/*
 * Stands in for a transport with no device behind it. Connecting returns false or NULL_DEVICE,
 * sending and disconnecting do nothing, the id and identify requests return NULL_DEVICE, and the
 * queries report the NULL state bit, the NULL transport type, a zero MTU and RSSI, and isNull
 * true. The only state is the device that init_internal stores in the inherited m_device field.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.util.Percent;

/**
 *   Null version of GoIP transport.
 */
public final class P_GoIPTransport_Null extends PA_GoIPTransport
{
	@Override public final void init_internal(GoIPDevice device)									{  m_device = device;  }

	@Override public final boolean connect_transport()													{  return false;  }

	@Override final public MethodResult connect_transport_private(Runnable onConnectedAction)
	{
		return MethodResult.NULL_DEVICE;
	}

	@Override public final void disconnect()
	{
	}

	@Override final public void send(byte[] data, byte[] assignedId)
	{
	}

	@Override final public MethodResult getId(GetIdListener listener)
	{
		return MethodResult.NULL_DEVICE;
	}

	@Override final public MethodResult identify(IdentifyListener listener)
	{
		return MethodResult.NULL_DEVICE;
	}

	@Override public final int getStateMask()
	{
		// The mask holds only the NULL bit, so no connection or discovery state can be read from
		// this transport.
		return GoIPDeviceState.NULL.bit();
	}

	@Override public final GoIPTransportType getTransportType()
	{
		return GoIPTransportType.NULL;
	}

	@Override public final int getMtu()															{		return 0;			}

	@Override public final int getRssi()															{		return 0;			}

	@Override public final Percent getRssiPercent()												{		return Percent.ZERO;			}

	@Override public final boolean isNull()													{		return true;			}
}
