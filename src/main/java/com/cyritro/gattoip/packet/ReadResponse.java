/*
 * Holds the per-attribute results of a GoIP read reply and gives typed access to them.
 * parseResponse turns each unpacked entry into a Read stored in readResponses. The constructor
 * then copies every successful value into the device's matching characteristic. Lookups scan for
 * the first entry with a given iid, and the UUID overloads first turn a UUID, or a service and
 * characteristic pair, into an iid through the device. Typed getters convert the found value with
 * P_GoIPUtils, falling back to a zero, false or empty default.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPUtils;

import java.util.UUID;

import org.msgpack.core.MessageUnpacker;

/**
 * Represents the response of {@link ReadRequest}. I.e. the response for reading from a GoIP device attribute(s)
 */
public final class ReadResponse extends GoIPResponse
{

	/**
	 * Class used to hold the GoIP Read response
	 */
	public static final class Read
	{
		public final long aid;
		public final long iid;
		public final long status;
		public final long value_type;
		public final Object value;

		/**
		 * Status-only entry: value_type stays 0 and value stays null, so value_bytes gives an
		 * empty array and value_string an empty string.
		 */
		Read(long aid, long iid, long status)
		{
			this.aid = aid;
			this.iid = iid;
			this.status = status;
			this.value_type = 0;
			this.value = null;
		}

		Read(long aid, long iid, long status, long value_type, Object value)
		{
			this.aid = aid;
			this.iid = iid;
			this.status = status;
			this.value_type = value_type;
			this.value = value;
		}

		public final boolean value_boolean()
		{
			// Each typed accessor hands value to a P_GoIPUtils converter along with its default:
			// false here, and 0 of the matching type for the numeric ones.
			return P_GoIPUtils.objectToBoolen(value, false);
		}

		public final byte value_byte()
		{
			return P_GoIPUtils.objectToByte(value, (byte)0);
		}

		public final byte[] value_bytes()
		{
			// Returns the stored array itself rather than a copy. Any other value, null included,
			// gives a fresh empty array.
			if (value instanceof byte[])
				return (byte[])value;
			return new byte[0];
		}

		public final double value_double()
		{
			return P_GoIPUtils.objectToDouble(value, (double)0);
		}

		public final float value_float()
		{
			return P_GoIPUtils.objectToFloat(value, (float)0);
		}

		public final int value_int()
		{
			return P_GoIPUtils.objectToInt(value, 0);
		}

		public final long value_long()
		{
			return P_GoIPUtils.objectToLong(value, (long)0);
		}

		public final short value_short()
		{
			return P_GoIPUtils.objectToShort(value, (short)0);
		}

		public final String value_string()
		{
			return value != null ? value.toString() : "";
		}

		public final boolean wasSuccess()
		{
			// Only status 0 counts as success; any other status makes this false.
			return status == 0;
		}

	}

	private final GoIPDevice mDevice;
	/**
	 * Stays null until parseResponse runs. If parsing throws partway, the slots from the failing
	 * entry onward stay null, which is why the lookups skip null entries.
	 */
	private Read[] readResponses;


	ReadResponse(GoIPDevice mDevice, byte[] data)
	{
		super(data, true);
		// Must be set before updateCharacteristics, which dereferences mDevice for every
		// successful entry.
		this.mDevice = mDevice;

		updateCharacteristics();
	}


	private void updateCharacteristics()
	{
		if (readResponses != null)
		{
			for (Read r : readResponses)
			{
				if (r != null && r.wasSuccess())
				{
					// The characteristic is looked up under the device's own aid from getAid,
					// paired with the entry's iid; the aid carried in the entry is not used.
					GoIPCharacteristic chr = mDevice.getCharacteristic(mDevice.getAid(), r.iid);
					if (!chr.isNull())
						P_GoIPUtils.updateCharacteristicValue(chr, r.value);
				}
			}
		}
	}


	/**
	 * Returns the device associated with this response.
	 */
	public GoIPDevice device()
	{
		return mDevice;
	}


	/**
	 * Get the responses as a {@link Read}[] array.
	 */
	public final Read[] getReadResponses()
	{
		return readResponses;
	}

	public final Read getResponse(long iid)
	{
		if (readResponses != null)
		{
			for (Read r : readResponses)
			{
				// Returns the first entry with this iid, whatever its status; null when none
				// matches or nothing was parsed.
				if (r != null && r.iid == iid)
				{
					return r;
				}
			}
		}
		return null;
	}

	public final Object getValue(long iid)
	{
		if (readResponses != null)
		{
			for (Read r : readResponses)
			{
				if (r != null && r.iid == iid)
				{
					// A failed read and a missing iid both yield an empty string, not null;
					// telling them apart takes wasSuccess or getResponse. For example, an entry
					// with iid 7 and status 2 makes getValue(7) return "".
					if (r.wasSuccess())
						return r.value;
					else
						return "";
				}
			}
		}
		return "";
	}

	public final boolean getValue_boolean(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToBoolen(value, false);
	}

	public final byte getValue_byte(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToByte(value, (byte)0);
	}

	public final byte[] getValue_bytes(long iid)
	{
		Object value = getValue(iid);
		// The empty-string fallback from getValue is not a byte[], so a missing or failed read
		// ends here as a new empty array.
		if (value instanceof byte[])
			return (byte[])value;
		return new byte[0];
	}

	public final double getValue_double(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToDouble(value, (double)0);
	}

	public final float getValue_float(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToFloat(value, (float)0);
	}

	public final int getValue_int(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToInt(value, 0);
	}

	public final long getValue_long(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToLong(value, (long)0);
	}

	public final short getValue_short(long iid)
	{
		Object value = getValue(iid);
		return P_GoIPUtils.objectToShort(value, (short)0);
	}

	public final String getValue_string(long iid)
	{
		Object value = getValue(iid);
		return value != null ? value.toString() : "";
	}

	public final boolean getValue_boolean(UUID uuid)
	{
		// The UUID overloads only map the UUID to an iid through the device and then defer to the
		// iid version. The result depends on that iid appearing in this reply.
		return getValue_boolean(mDevice.getCharIid(uuid));
	}

	public final byte getValue_byte(UUID uuid)
	{
		return getValue_byte(mDevice.getCharIid(uuid));
	}

	public final double getValue_double(UUID uuid)
	{
		return getValue_double(mDevice.getCharIid(uuid));
	}

	public final float getValue_float(UUID uuid)
	{
		return getValue_float(mDevice.getCharIid(uuid));
	}

	public final int getValue_int(UUID uuid)
	{
		return getValue_int(mDevice.getCharIid(uuid));
	}

	public final long getValue_long(UUID uuid)
	{
		return getValue_long(mDevice.getCharIid(uuid));
	}

	public final short getValue_short(UUID uuid)
	{
		return getValue_short(mDevice.getCharIid(uuid));
	}

	public final String getValue_string(UUID uuid)
	{
		return getValue_string(mDevice.getCharIid(uuid));
	}

	public final boolean getValue_boolean(UUID chrSvUuid, UUID uuid)
	{
		return getValue_boolean(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final byte getValue_byte(UUID chrSvUuid, UUID uuid)
	{
		return getValue_byte(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final double getValue_double(UUID chrSvUuid, UUID uuid)
	{
		return getValue_double(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final float getValue_float(UUID chrSvUuid, UUID uuid)
	{
		return getValue_float(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final int getValue_int(UUID chrSvUuid, UUID uuid)
	{
		return getValue_int(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final long getValue_long(UUID chrSvUuid, UUID uuid)
	{
		return getValue_long(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final short getValue_short(UUID chrSvUuid, UUID uuid)
	{
		return getValue_short(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final String getValue_string(UUID chrSvUuid, UUID uuid)
	{
		return getValue_string(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final byte[] getValue_bytes(UUID uuid)
	{
		return getValue_bytes(mDevice.getCharIid(uuid));
	}

	public final byte[] getValue_bytes(UUID chrSvUuid, UUID uuid)
	{
		return getValue_bytes(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final boolean wasSuccess(UUID uuid)
	{
		return wasSuccess(mDevice.getCharIid(uuid));
	}

	public final boolean wasSuccess(long iid)
	{
		// False when no entry carries this iid, so an absent attribute and a failed read look the
		// same here.
		if (readResponses != null && readResponses.length > 0)
		{
			for (Read r : readResponses)
			{
				if (r != null && r.iid == iid)
				{
					return r.wasSuccess();
				}
			}
		}
		return false;
	}

	public final boolean wasSuccess(UUID chrSvUuid, UUID uuid)
	{
		return wasSuccess(mDevice.getCharIid(chrSvUuid, uuid));
	}

	public final Object getValue(UUID uuid)
	{
		return getValue(mDevice.getCharIid(uuid));
	}

	public final Object getValue(UUID chrSvUuid, UUID uuid)
	{
		return getValue(mDevice.getCharIid(chrSvUuid, uuid));
	}

	@Override
	protected final void parseResponse(MessageUnpacker unpacker)
	{
		try
		{
			int length = unpacker.unpackArrayHeader();
			
			// create the converted responses
			Read readResponses[] = this.readResponses = new Read[length];
			
			for (int i = 0; i < length; ++i)
			{
				int pLen = unpacker.unpackArrayHeader();
				long aid = unpacker.unpackLong();
				long iid = unpacker.unpackLong();
				long status = unpacker.unpackLong();
				// A full entry has five items: aid, iid, status, value type and value. For
				// example, [1, 9, 0, t, v] becomes a full Read, while [1, 9, 2] becomes a
				// status-only Read.
				if (status == 0 && pLen == 5)
				{
					long value_type = unpacker.unpackLong();
					Object value = unpackObject(unpacker);
					readResponses[i] = new Read(aid, iid, status, value_type, value);
				}
				else
				{
					readResponses[i] = new Read(aid, iid, status);
				}
			}
		}
		catch (Exception ex)
		{
			// readResponses keeps whatever entries were filled before the error.
			parseException();
			ex.printStackTrace();
		}
	}

	public final boolean wereAllSuccessful()
	{
		// Needs the response-level wasSuccess to hold and at least one entry; an empty entry list
		// gives false.
		if (wasSuccess())
		{
			if (readResponses != null && readResponses.length > 0)
			{
				for (Read r : readResponses)
				{
					if (!r.wasSuccess())
						return false;
				}
				return true;
			}
		}
		return false;
	}

}
