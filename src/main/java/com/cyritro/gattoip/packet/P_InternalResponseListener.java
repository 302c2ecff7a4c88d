/*
 * A listener whose event, Data, carries a raw byte array; Data stores and returns that array by
 * reference, without copying it.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.util.Event;
import com.cyritro.gattoip.util.GoIPListener;

public interface P_InternalResponseListener extends GoIPListener<P_InternalResponseListener.Data>
{
	class Data extends Event
	{

		public Data(byte[] data)
		{
			m_data = data;
		}

		public byte[] data()
		{
			return m_data;
		}

		private final byte[] m_data;
	}
}
