package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;

/** Listener to determine state of variables on your {@link GoIPDevice}.
 * {@link #onNotify(NotifyListener.Notify[])} will be called when the current state of that variable
 * has changed */
public interface NotifyListener
{
	public class Notify
	{

		public final long aid;
		public final long iid;
		public final long value_type;
		public final Object value;

		public Notify(long aid, long iid, long value_type, Object value)
		{
			this.aid = aid;
			this.iid = iid;
			this.value_type = value_type;
			this.value = value;
		}
		
		public long getAid()
		{
			return aid;
		}

		public long getIid()
		{
			return iid;
		}

		public long getValueType()
		{
			return value_type;
		}

		public Object getValue()
		{
			return value;
		}

		public boolean getValue_boolean()
		{
			// Checks the type code, not the value's class. With code 1 and a non-Boolean value the
			// cast throws, and with a null value the unboxing throws.
			if( getValueType() == GoIPPacket.VALUE_TYPE_BOOL )
			{
				return (boolean)getValue();
			}
			else
			{
				return false;
			}
		}

		public byte getValue_byte()
		{
			final Object value = getValue();

			// The remaining getters test the value's class, so a mismatch or null returns 0, "" or
			// an empty array instead of throwing. A value is not widened: a Short read through
			// getValue_int gives 0.
			if( value instanceof Byte)
			{
				return (Byte)value;
			}
			else
			{
				return 0;
			}
		}

		public byte[] getValue_bytes()
		{
			final Object value = getValue();

			if( value instanceof byte[])
			{
				// Returns the stored array itself, so a caller that changes it also changes this
				// Notify.
				return (byte[])value;
			}
			else
			{
				return new byte[0];
			}
		}

		public double getValue_double()
		{
			final Object value = getValue();
			
			if( value instanceof Double )
			{
				return (double)value;
			}
			else
			{
				return 0.0;
			}
		}

		public float getValue_float()
		{
			final Object value = getValue();
			
			if( value instanceof Float )
			{
				return (float)value;
			}
			else
			{
				return 0;
			}
		}

		public int getValue_int()
		{
			final Object value = getValue();
			
			if( value instanceof Integer )
			{
				return (int) value;
			}
			else
			{
				return 0;
			}
		}

		public long getValue_long()
		{
			final Object value = getValue();
			
			if( value instanceof Long )
			{
				return (long)value;
			}
			else
			{
				return 0L;
			}
		}

		public short getValue_short()
		{
			final Object value = getValue();

			if( value instanceof Short)
			{
				return (Short)value;
			}
			else
			{
				return 0;
			}
		}

		public String getValue_string()
		{
			final Object value = getValue();

			if( value instanceof String )
			{
				return (String)value;
			}
			else
			{
				return "";
			}
		}
	}

	/** Invoked when the current state of a characteristic is updated.
	 *
	 * @param notifies The current value of the characteristic(s) after it changed on the device
	 */
	void onNotify(NotifyListener.Notify[] notifies);
}
